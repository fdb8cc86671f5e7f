/*
 * Stand-in for Expo modules core's Field annotation, which Expo's module runtime (a host not
 * available here as a build) reads to hand a Record's properties to JavaScript.
 */
package expo.modules.kotlin.records

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
