/*
 * Three reach cases with no data or logic attached.
 */
package it.blackout.mesh

enum class FinderReach { BLUETOOTH, OTHER, NONE }
