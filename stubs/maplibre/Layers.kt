// Stand-in for MapLibre Android's layers and properties (org.maplibre.android.style.layers).
// Keeps the properties it is given; the stand-in SDK draws nothing.
package org.maplibre.android.style.layers

class PropertyValue<T>(val name: String, val value: T) {
    override fun toString() = "$name: $value"
}

object Property {
    const val VISIBLE = "visible"
    const val NONE = "none"
}

object PropertyFactory {
    @JvmStatic
    fun visibility(value: String): PropertyValue<String> = PropertyValue("visibility", value)
}

/**
 * Properties are only stored here, while MapLibre's layers pass them to the native renderer.
 */
open class Layer(val id: String) {

    private val properties = LinkedHashMap<String, PropertyValue<*>>()

    fun setProperties(vararg properties: PropertyValue<*>) {
        properties.forEach { this.properties[it.name] = it }
    }

    @Suppress("UNCHECKED_CAST")
    val visibility: PropertyValue<String>
        get() = properties["visibility"] as? PropertyValue<String>
            ?: PropertyFactory.visibility(Property.VISIBLE)
}
