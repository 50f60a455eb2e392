/*
 * Lists the five button styles, from Primary through Danger.
 */
package gg.torvidor.client

enum class BtnVariant { Primary, Secondary, Ghost, Subtle, Danger }
