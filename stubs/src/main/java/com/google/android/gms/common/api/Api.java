// Stand-in for Google Play services (com.google.android.gms:play-services-base): see README.
// An API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

/**
 * Unlike the library's Api, this one has no options type parameter.
 */
public final class Api {
}
