/*
 * Marks a record class whose properties are read by reflection when it is handed to JavaScript.
 */
package unnamed

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Introspection
