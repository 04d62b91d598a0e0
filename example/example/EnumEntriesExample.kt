/*
 * Wraps Planet's three values in EnumEntriesList and runs its iteration, indexOf and indexed get,
 * printing an out-of-range index's message instead of failing.
 */
package example

import enumentries.EnumEntriesList
import org.junit.Test

/**
 * Prints each entry of a small enum with its indexOf, then get(index) for each index given as
 * -Dindexes=0,2,9, or the exception's message.
 */
class EnumEntriesExample {
    private enum class Planet { MERCURY, VENUS, EARTH }

    @Test
    fun run() {
        val entries = EnumEntriesList(Planet.values())
        for (planet in entries) println("$planet: indexOf ${entries.indexOf(planet)}")
        // Blank parts are dropped, so an unset property means no lookups; a part that is not a
        // whole number throws NumberFormatException.
        val indexes = System.getProperty("indexes", "").split(",").filter { it.isNotBlank() }.map { it.trim().toInt() }
        for (index in indexes) {
            val entry = try { entries[index].toString() } catch (e: IndexOutOfBoundsException) { e.message }
            println("get($index): $entry")
        }
    }
}
