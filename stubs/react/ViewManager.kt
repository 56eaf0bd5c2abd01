// Stand-in for React Native's view manager type (see Bridge.kt).
package com.facebook.react.uimanager

/**
 * Empty here, while React Native's ViewManager has abstract getName and createViewInstance.
 */
abstract class ViewManager<T, C>
