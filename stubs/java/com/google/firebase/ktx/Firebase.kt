/*
 * Stand-in for Firebase (com.google.firebase.ktx.Firebase): the served Firebase needs the project's
 * configuration and Google's servers, which this project doesn't hold.
 */
package com.google.firebase.ktx

object Firebase
