package com.soltevo.oncloud.capacity

object DeviceNameUtils {

  /**
   * Returns numOfDisks device names that are not among the existing device names.
   *
   */
  def nextDeviceNames(existingDeviceNames: Set[String], numOfDisks: Int): Set[String] = {
    // Starts at /dev/xvdf; next() advances before returning, so the first candidate handed out is
    // /dev/xvdg.
    val iterator = new DeviceNameIterator
    // Existing names are normalised from /dev/sdX to /dev/xvdX so both naming styles are matched.
    // Only names within the range the iterator produces are kept.
    val filteredDeviceNames: Set[String] = existingDeviceNames.map { convertToXvdFormat(_) }.filter { filterXvdDeviceNames(_) }
    (1 to numOfDisks).toSet.map((x: Int) => nextDeviceName(filteredDeviceNames, iterator))
  }

  /**
   * Return the next device name which is not in the usedDeviceNames set.
   *
   * @param usedDeviceNames the existing device names on a VSA, in the /dev/xvd format
   * @param iterator        the device name iterator
   */
  @scala.annotation.tailrec
  def nextDeviceName(usedDeviceNames: Set[String], iterator: DeviceNameIterator): String = {
    val deviceName: String = iterator.next()
    if (!usedDeviceNames.contains(deviceName))
      deviceName
    else
      nextDeviceName(usedDeviceNames, iterator)
  }

  def convertToXvdFormat(deviceName: String): String = {
    val x = "/dev/sd[a-z]".r.findFirstMatchIn(deviceName)
    // "/dev/sdh" becomes "/dev/xvdh". Names without /dev/sd plus a lowercase letter are returned
    // unchanged.
    if (x.isEmpty) deviceName else deviceName.replace("/dev/sd", "/dev/xvd")
  }

  def filterXvdDeviceNames(deviceName: String): Boolean = {
    val xvdPattern = "/dev/xvd[g-z]|/dev/xvda[a-z]|/dev/xvdb[a-d]".r
    xvdPattern.findFirstMatchIn(deviceName).isDefined
  }
}

/**
 * Device name iterator, return /dev/xvd device names in sequence.
 */
class DeviceNameIterator {

  var deviceName = "/dev/xvdf"

  /**
   * Sequence is xvdg..xvdz, xvdaa..xvdaz, xvdba..xvdbd. Asking again after xvdbd throws.
   */
  def next(): String = {
    deviceName = deviceName match {
      case "/dev/xvdz" => "/dev/xvdaa"
      case "/dev/xvdaz" => "/dev/xvdba"
      case "/dev/xvdbd" => throw new RuntimeException("VSA Limit of 52 EBS volumes was reached")
      case _ => increment(deviceName)
    }
    deviceName
  }

  /**
   * Increments the string. Increment the last alphabetical character. If a character is 'Z', reset it to 'A'(like a round
   * robin), and then increment the next (left) character.
   *
   * for example:
   * "/dev/xvdf" -> "/dev/xvdg"
   *
   */
  def increment(str: String): String = {
    def internalIncrement(str: String, index: Int): String = {
      val chars: Array[Char] = str.toCharArray
      val ch: Char = chars(index)
      if (ch != 'Z') {
        chars(index) = (ch + 1).toChar
        new String(chars)
      }
      else {
        chars(index) = 'A'
        if (index != 0) internalIncrement(new String(chars), index - 1) else "A" + new String(chars)
      }
    }
    internalIncrement(str, str.length - 1)
  }
}
