/*
 * Detection speeds that a scanner start accepts by name, matched after upper-casing, NORMAL by
 * default.
 */
package options

enum class DetectionSpeed { NORMAL, UNRESTRICTED }
