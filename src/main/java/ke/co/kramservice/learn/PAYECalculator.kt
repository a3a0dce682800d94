package ke.co.kramservice.learn

/**
 * Argument keys private to this file, so they do not clash with the same names in other files of
 * the package.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
