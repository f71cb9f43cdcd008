package io.legado.app.constant

object AppPattern {
    /** Punctuation and symbols stripped from names drawn on covers. */
    val bdRegex = Regex("[\\p{P}\\p{S}]+")

    /** An "author:" label before the name and spaces around it. */
    val authorRegex = Regex("^\\s*(作\\s*者|author)?\\s*[:：]\\s*|\\s+$", RegexOption.IGNORE_CASE)
}
