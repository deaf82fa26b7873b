// Stand-in for the platform runtime: the launcher that starts the platform and initializes the module
package com.dravivo.launcher

import com.dravivo.core.Core
import org.melletec.dravivo.CaseManagementInstance

import java.nio.file.Paths
import java.util.concurrent.CountDownLatch

/**
 * Usage: Launcher <settings file>, or with the path in the environment variable DCM_SETTINGS.
 * Runs until Ctrl-C, which shuts case management down.
 */
object Launcher {
  def main(args: Array[String]): Unit = {
    val logger = Core.getLogger("Launcher")
    val settings = args.headOption.orElse(Option(System.getenv("DCM_SETTINGS"))).filter(_.nonEmpty).getOrElse {
      System.err.println("Usage: Launcher <settings file> (or set DCM_SETTINGS)")
      sys.exit(2)
    }
    try {
      Core.start(Paths.get(settings))
      CaseManagementInstance.getInstance().initialize(Core.createSystemContext())
    } catch {
      case t: Throwable =>
        logger.error("Case management could not start: " + t.getMessage, t)
        sys.exit(1)
    }
    logger.info("Case management is running")

    val stopped = new CountDownLatch(1)
    Runtime.getRuntime.addShutdownHook(new Thread(() => {
      logger.info("Shutting down case management")
      try CaseManagementInstance.getInstance().initiateShutdown()
      finally stopped.countDown()
    }))
    stopped.await()
  }
}
