// Stand-in for the case engine: the engine's settings, loaded and then adapted by migrators
package org.melletec.infrastructure.config.util

import com.typesafe.config.Config
import org.melletec.infrastructure.config.persistence.PersistenceConfig
import org.melletec.infrastructure.config.repository.RepositoryConfig

trait ConfigMigrator {
  def run(config: Config): Config
}

/**
 * Loads the settings and applies the migrators in order.
 */
class SystemConfig(loader: () => Config, migrators: Seq[ConfigMigrator]) {
  val config: Config = migrators.foldLeft(loader())((current, migrator) => migrator.run(current))

  lazy val melletec: MelletecConfig = new MelletecConfig(config)

  lazy val repository: RepositoryConfig = new RepositoryConfig(config)
}

class MelletecConfig(config: Config) {
  lazy val persistence: PersistenceConfig = new PersistenceConfig(config)
}
