package enumentries

import java.io.Serializable

/**
 * Read-only list over the enum entries in ordinal order, so an entry's index equals its ordinal.
 */
internal class EnumEntriesList<E : Enum<E>>(private val entries: Array<out E>)
    : AbstractList<E>(), EnumEntries<E>, Serializable {

    override val size: Int
        get() = entries.size

    override fun contains(element: E): Boolean {
        // An enum value is contained only if it is the entry stored at its own ordinal
        return element.ordinal in entries.indices && entries[element.ordinal] === element
    }

    override fun get(index: Int): E {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    override fun indexOf(element: E): Int {
        // Lookup by ordinal takes constant time. The identity check rejects a value of another
        // enum whose ordinal happens to be in range.
        return element.ordinal.takeIf {
            it in entries.indices && entries[it] === element
        } ?: -1
    }

    override fun lastIndexOf(element: E): Int {
        // Entries are distinct, so index of the element is the same as the last one
        return indexOf(element)
    }
}
