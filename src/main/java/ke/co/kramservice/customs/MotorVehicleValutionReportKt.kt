/*
 * Declares two private string keys, param1 and param2, scoped to this file.
 */
package ke.co.kramservice.customs

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
