// Stand-in for PlayFab's UpdateUserDataResult: the answer to a stored update (carries nothing).
package com.playfab;

public class UpdateUserDataResult {
}
