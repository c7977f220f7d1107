/*
 * A singleton object that declares no members.
 */
package com.jalronor.likeedownloader.utils

object AdsUtil {
}
