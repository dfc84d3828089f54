/*
 * Checks ActivityStack with three activity classes, where Second and Third subclass First and
 * every finish records the simple class name in one shared list. One test checks that finishAll
 * closes activities newest first and empties the stack. The other checks that finishActivitiesOf
 * matches the exact class, so a subclass of First stays open and stays in the stack.
 */
package app.activity

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityStackTest {

    open class First : Activity() {
        override fun finish() {
            finished += javaClass.simpleName
            super.finish()
        }
    }

    class Second : First()

    class Third : First()

    /**
     * Creates an activity through Robolectric, registers it with ActivityStack and returns it
     * typed for the assertions.
     */
    private fun <T : Activity> start(cls: Class<T>): T =
        ActivityStack.addActivity(Robolectric.buildActivity(cls).create().get()) as T

    @Test
    fun finishAllFinishesNewestFirstAndEmptiesTheStack() {
        finished.clear()
        val all = listOf(start(First::class.java), start(Second::class.java), start(Third::class.java))
        ActivityStack.finishAll()
        assertEquals(listOf("Third", "Second", "First"), finished)
        assertTrue(all.all { it.isFinishing })
        assertEquals(0, ActivityStack.getStackSize())
    }

    @Test
    fun finishActivitiesOfClosesOnlyTheExactClass() {
        ActivityStack.finishAll()
        val first = start(First::class.java)
        val second = start(Second::class.java)
        ActivityStack.finishActivitiesOf(First::class.java)
        assertTrue(first.isFinishing)
        assertFalse(second.isFinishing)
        assertEquals(false, ActivityStack.containsActivity(first))
        assertEquals(true, ActivityStack.containsActivity(second))
    }

    companion object {
        /**
         * Kept in the companion so every activity's finish writes to the same list. It lives
         * across tests, hence the clear at the start of the first test.
         */
        val finished = mutableListOf<String>()
    }
}
