/*
 * Default item mapper that takes any argument and always returns null.
 */
package cat.memory.android

object ComposeMediaGridItemsDefault : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
