/*
 * Plain holder for a latitude and longitude pair, both of which may be null.
 */
package com.ralretia.athan.settings

class Coordinates {
    var lat: Float? = null
    var lng: Float? = null
}
