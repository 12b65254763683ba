// Part of the Firestore stand-in (the library is not served by the registry): how values are
// stored, compared and mapped to and from the app's classes, following Firestore's rules. Whole
// numbers are kept as Long, decimals as Double, dates as Timestamp, lists and maps as copies; an
// object is turned into a map of its getters (getX/isX give field "x") and public fields.
@file:Suppress("UNCHECKED_CAST")

package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Date
import java.util.TreeMap
import kotlin.reflect.KClass

internal object Values {

    /** The stored form of a value written by the app; FieldValue sentinels are kept for the store. */
    fun encode(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Timestamp, is FieldValue, is DocumentReference -> value
        is Int, is Long, is Short, is Byte -> (value as Number).toLong()
        is Float, is Double -> (value as Number).toDouble()
        is Date -> Timestamp(value)
        is Map<*, *> -> encodeMap(value)
        is List<*> -> value.map { encode(it) }
        is Array<*> -> value.map { encode(it) }
        is Number, is Char, is Collection<*> ->
            throw IllegalArgumentException("Unsupported type for a Firestore value: ${value.javaClass.name}")
        else -> encodeObject(value)
    }

    fun encodeMap(map: Map<*, *>): MutableMap<String, Any?> {
        val result = LinkedHashMap<String, Any?>()
        for ((key, v) in map) {
            require(key is String) { "Firestore map keys must be strings, found $key" }
            result[key] = encode(v)
        }
        return result
    }

    /** An app object as a map: its getters and public fields; a null @ServerTimestamp property gets the server time. */
    private fun encodeObject(obj: Any): MutableMap<String, Any?> {
        val result = TreeMap<String, Any?>()
        // Reads no annotation but @ServerTimestamp, so a getter marked @Exclude or @PropertyName
        // is written under its plain name here, while Firestore's class mapper skips or renames
        // it.
        for (method in obj.javaClass.methods) {
            val name = propertyName(method) ?: continue
            val v = method.invoke(obj)
            result[name] = if (v == null && isServerTimestamp(obj.javaClass, name, method))
                FieldValue.serverTimestamp() else encode(v)
        }
        for (field in obj.javaClass.fields) {
            if (Modifier.isStatic(field.modifiers) || result.containsKey(field.name)) continue
            result[field.name] = encode(field.get(obj))
        }
        return result
    }

    private fun propertyName(method: Method): String? {
        if (method.declaringClass == Any::class.java || Modifier.isStatic(method.modifiers)
            || method.isSynthetic || method.parameterTypes.isNotEmpty() || method.returnType == Void.TYPE
        ) return null
        val name = method.name
        val rest = when {
            name.startsWith("get") && name.length > 3 -> name.substring(3)
            name.startsWith("is") && name.length > 2 && method.returnType == java.lang.Boolean.TYPE -> name.substring(2)
            else -> return null
        }
        return rest[0].lowercaseChar() + rest.substring(1)
    }

    private fun isServerTimestamp(type: Class<*>, name: String, getter: Method): Boolean {
        if (getter.isAnnotationPresent(ServerTimestamp::class.java)) return true
        var c: Class<*>? = type
        while (c != null && c != Any::class.java) {
            val field: Field? = c.declaredFields.firstOrNull { it.name == name }
            if (field != null) return field.isAnnotationPresent(ServerTimestamp::class.java)
            c = c.superclass
        }
        return false
    }

    /** A deep copy of a stored value, so readers cannot change the store. */
    fun copy(value: Any?): Any? = when (value) {
        is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> value.forEach { (k, v) -> m[k as String] = copy(v) } }
        is List<*> -> ArrayList<Any?>(value.map { copy(it) })
        else -> value
    }

    /** Replaces FieldValue sentinels by what the server would store; [old] holds the fields before an update. */
    fun resolve(fields: Map<String, Any?>, old: Map<String, Any?>?): MutableMap<String, Any?> {
        val result = LinkedHashMap<String, Any?>()
        for ((key, v) in fields) {
            result[key] = when (v) {
                is FieldValue -> v.resolve(old?.get(key))
                is Map<*, *> -> resolve(v as Map<String, Any?>, old?.get(key) as? Map<String, Any?>)
                else -> v
            }
        }
        return result
    }

    /** Firestore's order of values: null, booleans, numbers, timestamps, strings, references, lists, maps. */
    fun compare(a: Any?, b: Any?): Int {
        val ra = rank(a)
        val rb = rank(b)
        if (ra != rb) return ra.compareTo(rb)
        // NaN sorts above every number here (Double.compareTo), where Firestore puts NaN before
        // all other numbers; strings compare by UTF-16 units (String.compareTo), while Firestore
        // orders them by UTF-8 bytes, which can differ for characters outside the Basic
        // Multilingual Plane.
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
            is Number -> a.toDouble().compareTo((b as Number).toDouble())
            is Timestamp -> a.compareTo(b as Timestamp)
            is String -> a.compareTo(b as String)
            is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
            is List<*> -> {
                val other = b as List<*>
                for (i in 0 until minOf(a.size, other.size)) {
                    val c = compare(a[i], other[i])
                    if (c != 0) return c
                }
                a.size.compareTo(other.size)
            }
            else -> 0
        }
    }

    fun equal(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) compare(a, b) == 0 else a == b

    private fun rank(v: Any?): Int = when (v) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is String -> 4
        is DocumentReference -> 5
        is List<*> -> 6
        else -> 7
    }

    /** Builds an app object from stored fields through its no-argument constructor and its setters or public fields. */
    fun <T> toObject(fields: Map<String, Any?>, type: Class<T>): T {
        val constructor = type.getDeclaredConstructor()
        constructor.isAccessible = true
        val obj = constructor.newInstance()
        for ((name, v) in fields) {
            val setterName = "set" + name[0].uppercaseChar() + name.substring(1)
            val setter = type.methods.firstOrNull {
                it.name == setterName && it.parameterTypes.size == 1 && !Modifier.isStatic(it.modifiers)
            }
            if (setter != null) {
                setter.invoke(obj, decode(v, setter.genericParameterTypes[0]))
                continue
            }
            val field = type.fields.firstOrNull { it.name == name && !Modifier.isStatic(it.modifiers) }
            field?.set(obj, decode(v, field.genericType))
        }
        return obj
    }

    private fun decode(v: Any?, type: Type): Any? {
        if (v == null) return null
        val raw: Class<*> = when (type) {
            is Class<*> -> type
            is ParameterizedType -> type.rawType as Class<*>
            else -> return v
        }
        return when {
            isType(raw, Int::class) -> (v as Number).toInt()
            isType(raw, Long::class) -> (v as Number).toLong()
            isType(raw, Double::class) -> (v as Number).toDouble()
            isType(raw, Float::class) -> (v as Number).toFloat()
            isType(raw, Short::class) -> (v as Number).toShort()
            isType(raw, Byte::class) -> (v as Number).toByte()
            raw == Date::class.java -> (v as Timestamp).toDate()
            List::class.java.isAssignableFrom(raw) -> {
                val element = (type as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
                (v as List<*>).map { decode(it, element) }
            }
            // A value meant for a Map property is passed as stored, so its entries stay Long,
            // Double or Timestamp whatever the map's declared value type, whereas Firestore
            // converts each entry to that type.
            v is Map<*, *> && !Map::class.java.isAssignableFrom(raw) && raw != Any::class.java ->
                toObject(v as Map<String, Any?>, raw)
            else -> v
        }
    }

    private fun isType(raw: Class<*>, type: KClass<*>): Boolean =
        raw == type.javaPrimitiveType || raw == type.javaObjectType
}
