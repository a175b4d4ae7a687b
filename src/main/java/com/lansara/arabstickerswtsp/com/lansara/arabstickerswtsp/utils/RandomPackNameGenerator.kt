/*
 * Builds a string of n characters, five by default, each picked at random from a fixed
 * alphanumeric alphabet.
 */
package com.lansara.arabstickerswtsp.com.lansara.arabstickerswtsp.utils

class RandomPackNameGenerator {
    companion object {
        fun getAlphaNumericString(n: Int = 5): String {
            val AlphaNumericString = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                    "0123456789" +
                    "abcdefghijklmnopqrstuvxyz"

            val sb = StringBuilder(n)

            for (i in 0 until n) {
                // Math.random() is below 1, so truncation always yields an in-range index.
                val index = (AlphaNumericString.length
                        * Math.random()).toInt()

                sb.append(AlphaNumericString[index])
            }

            return sb.toString()
        }
    }
}
