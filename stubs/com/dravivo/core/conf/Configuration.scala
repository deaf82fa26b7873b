// Stand-in for the platform runtime: the settings read from the settings file
package com.dravivo.core.conf

import com.typesafe.config.{Config, ConfigFactory, ConfigUtil}

import java.nio.file.{Files, Path, Paths}
import java.util.Optional
import scala.jdk.CollectionConverters._

/**
 * The settings file is HOCON (${?VAR} substitutions resolved): database { DatabaseType, DatabaseHost,
 * DatabaseName, DatabaseUserName, DatabasePassword, DatabaseJdbcUrl }, basePath (relative to the
 * working directory), adminUserName, adminUserRoleName, developmentMode (default false),
 * constants { "Module.Name" = value }, roles = [..], users = [ { name, roles, fullName, email } ].
 */
class Configuration private (config: Config, basePath: Path) {

  def getDatabaseSettingAsString(key: String): Optional[String] = {
    val path = ConfigUtil.joinPath("database", key)
    if (config.hasPath(path)) Optional.of(config.getString(path)) else Optional.empty[String]()
  }

  def getBasePath: Path = basePath

  def getAdminUserName: String = config.getString("adminUserName")

  def getAdminUserRoleName: String = config.getString("adminUserRoleName")

  /**
   * The constant's value (a String, Number or Boolean), or null when it is not set.
   */
  def getConstantValue(name: String): AnyRef = {
    val quoted = ConfigUtil.joinPath("constants", name)
    val dotted = "constants." + name
    if (config.hasPath(quoted)) config.getValue(quoted).unwrapped()
    else if (config.hasPath(dotted)) config.getValue(dotted).unwrapped()
    else null
  }

  private[core] def developmentMode: Boolean = config.hasPath("developmentMode") && config.getBoolean("developmentMode")

  private[core] def roleNames: Seq[String] =
    if (config.hasPath("roles")) config.getStringList("roles").asScala.toSeq else Seq.empty

  private[core] def users: Seq[Configuration.UserSetting] =
    if (!config.hasPath("users")) Seq.empty
    else config.getConfigList("users").asScala.toSeq.map { user =>
      def optional(key: String) = if (user.hasPath(key)) user.getString(key) else null
      Configuration.UserSetting(user.getString("name"),
        if (user.hasPath("roles")) user.getStringList("roles").asScala.toSeq else Seq.empty,
        optional("fullName"), optional("email"))
    }
}

object Configuration {
  private[core] case class UserSetting(name: String, roles: Seq[String], fullName: String, email: String)

  private[core] def load(settings: Path): Configuration = {
    if (!Files.isRegularFile(settings)) throw new IllegalArgumentException(s"Settings file $settings not found")
    val config = ConfigFactory.parseFile(settings.toFile).resolve()
    val basePath = Paths.get(if (config.hasPath("basePath")) config.getString("basePath") else ".").toAbsolutePath.normalize()
    new Configuration(config, basePath)
  }
}
