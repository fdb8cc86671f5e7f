/*
 * Stand-in for Expo modules core's Record interface, the marker of a class that Expo's module
 * runtime (a host not available here as a build) converts to and from a JavaScript object.
 */
package expo.modules.kotlin.records

interface Record
