/*
 * Command-line entry point that picks an operation from a fixed list by name and argument count,
 * creates a Spark context and runs the operation with it.
 */
package edu.welbetor.cs.bdlab.sparkOperations

import edu.welbetor.cs.bdlab.util.{OperationMetadata, UserOptions}
import org.apache.spark.{SparkConf, SparkContext}

trait CLIOperation {
  def run(opts: UserOptions, sc: SparkContext): Any
}

/**
 * Starts the operation whose short name is the first argument; its inputs and its output follow.
 */
object CLIOperation {
  val operations: Seq[CLIOperation] = Seq(SoilSalinity)

  def metadata(operation: CLIOperation): OperationMetadata =
    operation.getClass.getAnnotation(classOf[OperationMetadata])

  def main(args: Array[String]): Unit = {
    val operation = operations.find { o =>
      val m = metadata(o)
      // An operation matches only when its name equals the first argument and the argument count
      // equals 1 plus its input and output arities; with no match, usage is printed and the
      // process exits with status 1.
      args.length == 1 + m.inputArity.toInt + m.outputArity.toInt && m.shortName == args(0)
    }
    if (operation.isEmpty) {
      System.err.println("Usage: <operation> <inputs> <output>")
      for (m <- operations.map(metadata))
        System.err.println(s"  ${m.shortName}: ${m.description} (${m.inputArity} inputs, ${m.outputArity} output)")
      sys.exit(1)
    }
    val m = metadata(operation.get)
    val inputArity = m.inputArity.toInt
    // setIfMissing keeps any master given by the launcher and otherwise uses all local cores; the
    // context is stopped in finally even when run throws.
    val sc = new SparkContext(new SparkConf().setAppName(m.shortName).setIfMissing("spark.master", "local[*]"))
    try operation.get.run(new UserOptions(args.slice(1, 1 + inputArity), args(1 + inputArity)), sc)
    finally sc.stop()
  }
}
