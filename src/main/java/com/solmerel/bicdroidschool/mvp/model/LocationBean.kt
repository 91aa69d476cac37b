/*
 * Holds one location record: coordinate type, latitude, longitude, time, address text, building
 * and floor, all mutable.
 */
package com.solmerel.bicdroidschool.mvp.model

data class LocationBean(var coorType: String?, var latitude: Double, var longitude: Double,
                        var time: String?, var detailAddress: String?, var locationDescribe: String?,
                        var buildingName: String?, var floor: String?)
