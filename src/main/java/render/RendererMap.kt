/*
 * A HashMap from any key to a RenderEntry, adding no members of its own.
 */
package render

class RendererMap : HashMap<Any, RenderEntry>()
