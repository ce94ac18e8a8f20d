package com.soltevo.oncloud.simplicator.server.nexus

import com.soltevo.oncloud.simplicator.client.nexus.Messages._

import scala.xml.{Elem, Node}

/**
  * Reads the data of the show replies requested by {@link NetconfSshClient}. Rows are found at any
  * depth and by local name only, so wrapper elements and namespace prefixes do not matter. Values
  * are trimmed; a missing numeric value makes toInt throw.
  */
trait XmlResponseParser {

  /**
   * show vlan brief: every ROW_vlanbriefxbrief with vlanshowbr-vlanid, vlanshowbr-vlanname,
   * vlanshowbr-vlanstate and vlanshowplist-ifidx (a comma separated port list, possibly empty or
   * repeated).
   */
  def toVlans(xml: Elem): Seq[Vlan] = (xml \\ "ROW_vlanbriefxbrief").map { row =>
    Vlan(text(row, "vlanshowbr-vlanid").toInt, text(row, "vlanshowbr-vlanname"), text(row, "vlanshowbr-vlanstate"),
      (row \ "vlanshowplist-ifidx").flatMap(_.text.split(",")).map(_.trim).filter(_.nonEmpty))
  }

  /**
   * show ip interface vrf all: every ROW_intf with intf-name, proto-state, prefix and masklen.
   */
  def toInterfaces(xml: Elem): Seq[Interface] = (xml \\ "ROW_intf").map { row =>
    Interface(text(row, "intf-name"), text(row, "proto-state"), text(row, "prefix"), text(row, "masklen").toInt)
  }

  /**
   * show version: host_name, sys_ver_str and chassis_id.
   */
  def toInformation(xml: Elem, switchIp: String): SwitchInformation =
    SwitchInformation(text(xml, "host_name"), switchIp, text(xml, "sys_ver_str"), text(xml, "chassis_id"))

  /**
   * show ip interface vrf all: the ROW_intf whose intf-name starts with "Vlan", with link-state and
   * the addresses as address/bits, the primary (prefix, masklen) first, then every
   * ROW_secondary_address (prefix1, masklen1) inside the row.
   */
  def toVlanInterfaces(xml: Elem): Seq[VlanInterface] = (xml \\ "ROW_intf").filter(text(_, "intf-name").startsWith("Vlan")).map { row =>
    val secondaryAddresses = (row \\ "ROW_secondary_address").map(address => s"${text(address, "prefix1")}/${text(address, "masklen1")}")
    VlanInterface(text(row, "intf-name"), text(row, "link-state"), s"${text(row, "prefix")}/${text(row, "masklen")}" +: secondaryAddresses)
  }

  /**
   * show vrf: the vrf_name of every ROW_vrf.
   */
  def toVrf(xml: Elem): Seq[String] = (xml \\ "ROW_vrf").map(text(_, "vrf_name"))

  // The first match at any depth below node, in document order; empty when there is none.
  private def text(node: Node, label: String): String = (node \\ label).headOption.map(_.text.trim).getOrElse("")
}
