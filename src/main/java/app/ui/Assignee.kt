package app.ui

/** Who an action item is for; null on an item means nobody in particular. */
enum class Assignee { YOU, OTHERS, EVERYONE }
