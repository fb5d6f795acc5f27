// Stand-in for the MOGA SDK's controller service interface; the app only uses its name as the
// service intent action.
package com.bda.controller;

public interface IControllerService {
}
