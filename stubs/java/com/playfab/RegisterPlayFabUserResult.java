// Stand-in for PlayFab's RegisterPlayFabUserResult: the answer to a registration (carries nothing the app reads).
package com.playfab;

public class RegisterPlayFabUserResult {
}
