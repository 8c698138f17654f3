package com.zenlalin.knowncalls

/**
 * One item of the info menu: string ids of its title and description and a drawable id. A
 * description of -1 means none.
 */
data class ContentOtherMenu(val name: Int, val imageId: Int, val description: Int)
