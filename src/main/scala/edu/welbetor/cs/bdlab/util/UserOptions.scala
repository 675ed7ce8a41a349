/*
 * Holds the input paths by position and the single output path.
 */
package edu.welbetor.cs.bdlab.util

class UserOptions(inputs: Array[String], output: String) {
  def getInput(i: Int): String = inputs(i)

  def getOutput: String = output
}
