// Stand-in for the host runtime (io.dcloud.uts), which no registry serves: a small working
// replacement holding only the members this plug-in calls.
package io.dcloud.uts

import android.app.Activity
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject : UTSObject()

open class UTSArray<E> : ArrayList<E>() {
  val length: Number
    get() = size

  operator fun get(index: Number): E = get(index.toInt())

  fun push(vararg items: E): Number {
    addAll(items)
    return size
  }

  fun join(separator: String = ","): String = joinToString(separator)
}

fun <T> utsArrayOf(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

fun <T> _uA(vararg items: T): UTSArray<T> = utsArrayOf(*items)

/** Built from [key, value] pairs; numeric keys match by value, whatever their Number type. */
class Map<K, V>(entries: UTSArray<out UTSArray<*>>? = null) {
  private val map = LinkedHashMap<Any?, V>()

  init {
    @Suppress("UNCHECKED_CAST")
    entries?.forEach { map[keyOf(it[0])] = it[1] as V }
  }

  private fun keyOf(key: Any?): Any? = if (key is Number) key.toDouble() else key

  fun get(key: K): V? = map[keyOf(key)]
}

private fun numberOf(value: Double): Number =
  if (value % 1.0 == 0.0 && value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else value

fun numberEquals(a: Number?, b: Number?): Boolean = a?.toDouble() == b?.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = numberOf(toDouble() + 1)

operator fun Number.minus(other: Number): Number = numberOf(toDouble() - other.toDouble())

object JSON {
  /** Arrays become UTSArray, objects a map of their keys, JSON null null; bad text throws. */
  fun parse(text: String): Any? {
    val tokener = JSONTokener(text)
    val value = tokener.nextValue()
    // org.json takes bare words as strings, which JSON does not.
    if (tokener.nextClean() != '\u0000' || value is String && !text.trimStart().startsWith("\"")) throw JSONException("Not JSON: $text")
    return valueOf(value)
  }

  private fun valueOf(value: Any?): Any? = when (value) {
    is JSONArray -> UTSArray<Any?>().apply { for (i in 0 until value.length()) add(valueOf(value.get(i))) }
    is JSONObject -> value.keys().asSequence().associateWith { valueOf(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }
}

open class UTSCallback(private val body: (Array<out Any?>) -> Any?) {
  operator fun invoke(vararg args: Any?): Any? = body(args)
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
private val timers = HashMap<Int, Runnable>()
private var nextTimerId = 0

/** Runs callback on the main looper after delay ms; the id it returns cancels it. */
fun setTimeout(callback: () -> Unit, delay: Number): Number = synchronized(timers) {
  val id = ++nextTimerId
  val runnable = Runnable {
    synchronized(timers) { timers.remove(id) }
    callback()
  }
  timers[id] = runnable
  mainHandler.postDelayed(runnable, delay.toLong())
  id
}

fun clearTimeout(id: Number?) {
  val runnable = synchronized(timers) { timers.remove(id?.toInt()) } ?: return
  mainHandler.removeCallbacks(runnable)
}

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
  internal val deferred = CompletableDeferred<T>()

  init {
    executor({ deferred.complete(it) }, { deferred.completeExceptionally(it as? Throwable ?: Exception(it.toString())) })
  }
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = deferred

object UTSAndroid {
  /** The host's current activity, set by the host. */
  @Volatile
  var hostActivity: Activity? = null

  fun getUniActivity(): Activity? = hostActivity
}
