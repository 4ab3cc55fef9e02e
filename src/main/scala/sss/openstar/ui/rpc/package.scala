package sss.openstar.ui

package object rpc {

  /**
   * A bridge call's value, or the problem that stopped it.
   */
  type Result[T] = Either[Problem, T]

  def ok(): Result[Boolean] = Right(true)

  def problem[T](msg: String): Result[T] = Left(ApplicationProblem(msg))
}
