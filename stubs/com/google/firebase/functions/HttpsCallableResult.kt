// Stand-in for com.google.firebase.functions.HttpsCallableResult (Cloud Functions is not served by
// the registry): what a function of the local stand-in returned.
package com.google.firebase.functions

class HttpsCallableResult internal constructor(val data: Any?)
