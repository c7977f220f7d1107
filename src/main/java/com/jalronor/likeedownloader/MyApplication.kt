/*
 * Declares the app's Application subclass, which adds no behaviour of its own.
 */
package com.jalronor.likeedownloader

import android.app.Application

class MyApplication: Application(){
}
