/*
 * Evaluates one two-operand integer operation from text. Spaces are stripped, then the first
 * operator kind present splits the string, checked in the order plus, minus after a digit, times,
 * divide. The first two pieces are then combined, and input with no operator gives 0.
 */
package ke.co.kramservice.chat.utils

import android.util.Log

object SolveMath {

    fun solveMath(equation: String): Int {
        var equa = equation.replace(" ", "")
        Log.d("Math", equa)

        return when {
            equa.contains("+") -> {
                val num: List<String> = equa.split("+")
                // Pieces past the second are ignored, so "1+2+3" gives 3, and a piece that is not
                // an integer makes toInt throw NumberFormatException.
                return num[0].toInt() + num[1].toInt()
            }

            // Only a minus that follows a digit subtracts, so "-3*2" and "3*-2" are products of a
            // negative number.
            equa.contains(Regex("(?<=\\d)-")) -> {
                val num: List<String> = equa.split(Regex("(?<=\\d)-"))
                return num[0].toInt() - num[1].toInt()
            }

            equa.contains("*") -> {
                val num: List<String> = equa.split("*")
                return num[0].toInt() * num[1].toInt()
            }

            equa.contains("/") -> {
                val num: List<String> = equa.split("/")
                // Integer division truncates toward zero, so "7/2" gives 3, and a zero divisor
                // throws ArithmeticException.
                return num[0].toInt() / num[1].toInt()
            }

            else -> 0
        }
    }
}
