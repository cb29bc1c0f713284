package com.selvero.xyxpos.core.network

/**
 * Marks a service method that reads the shop's basic data (menu, desks, configuration).
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class CoreBasicDataRequest
