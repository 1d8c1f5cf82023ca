/*
 * Quotes a string as a YAML single-quoted scalar, doubling embedded apostrophes.
 */
package com.belvetec.ang.root

internal fun String.toSingleQuotedYamlScalar(): String = "'${replace("'", "''")}'"
