package ke.co.kramservice.iTreturnFiling

// Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
/**
 * File-private, so these keys don't clash with the same names in TabOneIt1.kt.
 */
private const val ARG_PARAM2 = "param2"
