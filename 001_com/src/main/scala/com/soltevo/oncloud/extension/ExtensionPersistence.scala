/*
 * Create, read, update and delete for Extension entities, all delegated to the extensionDao that a
 * mixing class must supply. An update copies name, description and url onto the existing entity,
 * then saves it.
 */
package com.soltevo.oncloud.extension

import com.soltevo.oncloud.extension.dao.{Extension, ExtensionDao}

trait ExtensionPersistence {

  val extensionDao: ExtensionDao

  def getAll: Seq[Extension] = extensionDao.getAll

  def add(extension: Extension): Extension = extensionDao.save(extension)

  def update(existingExtension: Extension, updatedExtension: Extension): Extension = {
    existingExtension.name = updatedExtension.name
    existingExtension.description = updatedExtension.description
    existingExtension.url = updatedExtension.url
    extensionDao.save(existingExtension)
  }

  def remove(existingExtension: Extension): Unit = extensionDao.removeById(existingExtension.id)
}
