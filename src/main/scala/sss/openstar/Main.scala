/*
 * Entry point that calls Start's setHandler, logInfo and blockingStart in that order.
 */
package sss.openstar

object Main extends Start {

  def main(args: Array[String]): Unit = {
    setHandler()
    logInfo()
    blockingStart()
  }
}
