// Stand-in for the platform runtime: user actions, built by name and run on background queues
package com.dravivo.core

import com.dravivo.systemwideinterfaces.core.{IContext, IUser, UserAction}

import java.lang.reflect.InvocationTargetException
import java.util.concurrent.{ConcurrentHashMap, Executors, ScheduledExecutorService, TimeUnit}

// The registered actions and one single-threaded daemon queue per queue name, so a queue keeps its order.
private[core] class UserActions {
  private val actions = new ConcurrentHashMap[String, Class[_]]()
  private val queues = new ConcurrentHashMap[String, ScheduledExecutorService]()

  def register(cls: Class[_]): Unit = actions.put(cls.getName, cls)

  def actionClass(name: String): Class[_] =
    Option(actions.get(name)).getOrElse(Class.forName(name, true, getClass.getClassLoader))

  def submit(queueName: String, delayMillis: Long, task: Runnable): Unit =
    queues.computeIfAbsent(queueName, name => Executors.newSingleThreadScheduledExecutor(runnable => {
      val thread = new Thread(runnable, "queue " + name)
      thread.setDaemon(true)
      thread
    })).schedule(task, delayMillis, TimeUnit.MILLISECONDS)

  def stopQueues(): Unit = {
    queues.values.forEach(_.shutdownNow())
    queues.clear()
  }
}

/**
 * A call of the action with the given class name. The queue builds the action in a new context of
 * the calling context's user: when its constructor takes one argument more than the parameters,
 * that context goes first; otherwise the parameters hold the context, which is replaced by it.
 */
class UserActionCall private[core] (actionName: String, actions: UserActions) {
  private val logger = Core.getLogger("UserAction")
  private var params: Seq[AnyRef] = Seq.empty

  def withParams(params: AnyRef*): UserActionCall = {
    this.params = params.toList
    this
  }

  def executeInBackground(context: IContext, queueName: String): Unit = schedule(context, queueName, 0L)

  def executeInBackground(context: IContext, queueName: String, at: java.util.Date): Unit =
    schedule(context, queueName, math.max(0L, at.getTime - System.currentTimeMillis()))

  private def schedule(context: IContext, queueName: String, delayMillis: Long): Unit = {
    val user = context.getSession.getUser(context)
    val args = params
    logger.debug(s"Queue $queueName: $actionName in ${delayMillis}ms")
    actions.submit(queueName, delayMillis, () => run(user, args, queueName))
  }

  private def run(user: IUser, args: Seq[AnyRef], queueName: String): Unit = {
    try {
      val context = if (user == null) Core.createSystemContext() else Core.createContext(user)
      val values = args.map {
        case _: IContext => context
        case other => other
      }
      val constructors = actions.actionClass(actionName).getConstructors
      val action = constructors.find(_.getParameterCount == values.size + 1).map(_.newInstance(context +: values: _*))
        .orElse(constructors.find(_.getParameterCount == values.size).map(_.newInstance(values: _*)))
        .getOrElse(throw new NoSuchMethodException(s"$actionName has no constructor for ${values.size} parameters"))
      action.asInstanceOf[UserAction[_]].executeAction()
    } catch {
      case e: InvocationTargetException => logger.error(s"Action $actionName on queue $queueName failed", e.getCause)
      case t: Throwable => logger.error(s"Action $actionName on queue $queueName failed", t)
    }
  }
}
