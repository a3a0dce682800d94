/*
 * Declares an empty class with no fields or methods.
 */
package ke.co.kramservice.iTreturnFiling.model

class employeeinfo
