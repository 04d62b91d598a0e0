package enumentries

/**
 * A read-only list of an enum's entries.
 */
interface EnumEntries<E : Enum<E>> : List<E>
