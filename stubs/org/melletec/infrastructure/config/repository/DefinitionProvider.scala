// Stand-in for the case engine: reads case definitions from the folder melletec.definitions.location
package org.melletec.infrastructure.config.repository

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.typesafe.config.Config
import org.melletec.actormodel.identity.CaseUserIdentity
import org.melletec.cmmn.definition.DefinitionsDocument

import scala.jdk.CollectionConverters._

class RepositoryConfig(config: Config) {
  lazy val DefinitionProvider: DefinitionProvider = new DefinitionProvider(config)
}

class DefinitionProvider(config: Config) {
  private def location: File = new File(config.getString("melletec.definitions.location"))

  /**
   * The *.xml file names in the folder, sorted; empty when the folder does not exist.
   */
  def list(user: CaseUserIdentity, tenant: String): java.util.List[String] = {
    val files = Option(location.listFiles()).getOrElse(Array.empty[File])
    files.filter(f => f.isFile && f.getName.endsWith(".xml")).map(_.getName).sorted.toList.asJava
  }

  /**
   * Parses the named file; the name may be given with or without ".xml".
   */
  def read(user: CaseUserIdentity, tenant: String, modelName: String): DefinitionsDocument = {
    if (modelName == null || modelName.isEmpty) throw new IllegalArgumentException("A case model name is required")
    val fileName = if (modelName.endsWith(".xml")) modelName else modelName + ".xml"
    val folder = location
    val file = new File(folder, fileName)
    if (file.getParentFile.getCanonicalFile != folder.getCanonicalFile || !file.isFile) {
      throw new IllegalArgumentException(s"Case definition '$modelName' not found in ${folder.getAbsolutePath}")
    }
    DefinitionsDocument.parse(new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8))
  }
}
