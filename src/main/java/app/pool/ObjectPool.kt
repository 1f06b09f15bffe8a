/*
 * Keeps released objects in a fixed-size array used as a stack, so acquire returns the object
 * released most recently, or null when the pool is empty, and release drops the object once the
 * array is full.
 */
package app.pool

class ObjectPool {
    var size: Int
    val pool: Array<Any?>

    constructor() : this(256)

    constructor(maxSize: Int) {
        require(maxSize > 0) { "The max pool size must be > 0" }
        pool = arrayOfNulls(maxSize)
        size = 0
    }

    fun acquire(): Any? {
        if (size > 0) {
            val obj = pool[size - 1]
            // The slot is cleared so the pool no longer holds an object it has handed out.
            pool[size - 1] = null
            size--
            return obj
        }
        return null
    }

    fun release(instance: Any) {
        if (size < pool.size) {
            pool[size] = instance
            size++
        }
    }

    fun releaseChecked(instance: Any): Boolean {
        for (i in 0 until size) {
            if (pool[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }
        if (size < pool.size) {
            pool[size] = instance
            size++
            return true
        }
        return false
    }
}
