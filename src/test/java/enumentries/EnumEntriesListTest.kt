/*
 * Checks that EnumEntriesList indexes in ordinal order, throws IndexOutOfBoundsException with an
 * "index: I, size: S" message outside 0 until size, and finds no entry of another enum.
 */
package enumentries

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class EnumEntriesListTest {
    private enum class Color { RED, GREEN, BLUE }
    private enum class Other { A, B }

    private val list = EnumEntriesList(Color.values())

    @Test
    fun readsEntriesInOrdinalOrder() {
        assertEquals(3, list.size)
        assertEquals(Color.BLUE, list[2])
        assertEquals(Color.values().toList(), list.toList())
        for (index in listOf(-1, 3)) {
            val error = assertThrows(IndexOutOfBoundsException::class.java) { list[index] }
            assertEquals("index: $index, size: 3", error.message)
        }
    }

    @Test
    fun findsOnlyItsOwnEntries() {
        assertEquals(listOf(true, 1, 1), listOf(list.contains(Color.GREEN), list.indexOf(Color.GREEN), list.lastIndexOf(Color.GREEN)))
        // The cast lets an Other value reach contains and indexOf, which a List<Color> would
        // reject at compile time.
        @Suppress("UNCHECKED_CAST")
        val anyList = list as List<Any>
        assertEquals(listOf(false, -1, -1), listOf(anyList.contains(Other.B), anyList.indexOf(Other.B), anyList.lastIndexOf(Other.B)))
    }
}
