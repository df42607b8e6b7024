package com.ralderix.vinscanner

import android.util.Log
import java.text.Normalizer
import java.util.Locale

// Starting value of the weighted sum used for the check digit
var zeroSum = 0
/**
 * Strings that cleanVIN deletes after it has mapped O to zero.
 */
var unwanted = listOf("I", "O", "Q")

var TAG = "VinValidator"
var debugMode = true

var prohibitedCharacters = listOf('I', 'O', 'Q')
var prohibitedTenthCharacters = listOf('U', 'Z', '0')
var stringX = 'X'
var ninthCharIndex = 8
var tenthCharIndex = 9
var ten = 10
var divisor = 11
var vinMaxLength = 17
/**
 * Position 9, the check digit, has weight 0, so it adds nothing to its own sum.
 */
var vinWeights = listOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)
/**
 * A character missing from this map, such as I, O, Q or any lowercase letter, makes
 * validVINCheckDigit return false.
 */
var vinTranslations = mapOf(
    'A' to 1, 'L' to 3, 'Y' to 8, 'B' to 2, 'M' to 4, 'Z' to 9,
    'C' to 3, 'N' to 5, '1' to 1, 'D' to 4, 'P' to 7, '2' to 2,
    'E' to 5, 'R' to 9, '3' to 3, 'F' to 6, 'S' to 2, '4' to 4,
    'G' to 7, 'T' to 3, '5' to 5, 'H' to 8, 'V' to 5, '6' to 6,
    'J' to 1, 'W' to 6, '7' to 7, 'K' to 2, 'X' to 7, '8' to 8,
    '9' to 9, '0' to 0, 'U' to 4)

var regexUnaccent = "\\p{InCombiningDiacriticalMarks}+".toRegex()

fun cleanVIN(value: String): String {
    var vin = Normalizer.normalize(value, Normalizer.Form.NFD)
    // Locale.ROOT keeps the uppercasing the same on every device locale.
    vin = regexUnaccent.replace(vin, "").uppercase(Locale.ROOT)

    vin = vin.replace("O", "0").replace("Ø", "0")
    unwanted.forEach {
        vin = vin.replace(it, "")
    }
    return vin
}

fun parseVIN(value: String): String {
    val cleanedVIN = cleanVIN(value)

    if (isValidVIN(cleanedVIN)) {
        return cleanedVIN
    }
    if (cleanedVIN.length > 17) {
        // For a 19-character string, i runs 0..2, giving three windows, and the first valid one is
        // returned.
        for (i in 0..(cleanedVIN.length - 17)) {
            val testCleanedVIN = cleanedVIN.substring(i, i + 17)
            if (isValidVIN(testCleanedVIN)) {
                return testCleanedVIN
            }
        }
    }
    // Returns the raw input, not the cleaned text, when no candidate passes.
    return value
}

fun isValidVIN(vinString: String): Boolean {
    if (!validVINLength(vinString)) {
        if (debugMode) {
            Log.e(TAG, "InvalidVINLength")
        }
        return false
    }

    if (!validVINCharacters(vinString)) {
        if (debugMode) {
            Log.e(TAG, "InvalidVINCharacters")
        }

        return false
    }

    // The length check above ensures that indexes 8 and 9 exist here.
    if (!validVINCharacter(vinString, tenthCharIndex)) {
        if (debugMode) {
            Log.e(TAG, "InvalidVINCharacterAtTenthChar")
        }

        return false
    }

    if (!validVINCheckDigit(vinString)) {
        if (debugMode) {
            Log.e(TAG, "InvalidVINCheckDigit")
        }

        return false
    }

    if (!validVINRepeatedCharacters(vinString)) {
        if (debugMode) {
            Log.e(TAG, "InvalidVINRepeatedCharacters")
        }

        return false
    }

    return true
}

private fun validVINLength(vinString: String) =
    vinString.length == vinMaxLength

private fun validVINCharacters(vinString: String): Boolean {
    prohibitedCharacters.forEach {
        if (vinString.contains(it)) {
            return false
        }
    }

    return true
}

private fun validVINCharacter(vinString: String, index: Int): Boolean {
    prohibitedTenthCharacters.forEach {
        if (it == vinString[index]) {
            return false
        }
    }

    return true
}

private fun validVINCheckDigit(vinString: String): Boolean {
    var sum = zeroSum

    for (i in vinString.indices) {
        val translation = vinTranslations[vinString[i]] ?: return false

        sum += vinWeights[i] * translation
    }
    // A sum of 351 gives 351 % 11 = 10, so the check digit must be 'X'. A remainder of 5 needs the
    // digit '5'.
    val remainder = sum % divisor
    val checkDigit = vinString[ninthCharIndex]
    if (remainder == ten) {
        if (checkDigit != stringX) {
            return false
        }
    } else if (checkDigit.toString() != remainder.toString()) {
        return false
    }
    return true
}

/**
 * Returns false only when all characters equal the first, as in 17 ones.
 */
private fun validVINRepeatedCharacters(vinString: String): Boolean {
    val firstChar = vinString[0]
    for (char in vinString) {
        if (firstChar != char) {
            return true
        }
    }
    return false
}
