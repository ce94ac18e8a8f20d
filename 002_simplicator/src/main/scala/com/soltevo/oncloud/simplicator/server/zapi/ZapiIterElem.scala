package com.soltevo.oncloud.simplicator.server.zapi

import scala.xml.transform.{RewriteRule, RuleTransformer}
import scala.xml.{Elem, Node}

class ZapiIterElem(elem: Elem) {

    def withMaxResults(maxResults: Int) = transform(<max-records>{maxResults}</max-records>)

    def withNextTag(nextTag: String) = transform(<tag>{nextTag}</tag>)

    def nextTag: Option[String] = {
        val s = (elem \\ "results" \ "next-tag").text
        if ("".equals(s)) None else Some(s)
    }

    // appends iterElem to the children of every "*-get-iter" element
    def transform(iterElem: Elem) = new RuleTransformer(new RewriteRule {
        override def transform(n: Node): Seq[Node] = n match {
            case e: Elem if e.label.endsWith("-get-iter") => e.copy(child = e.child ++ iterElem)
            case _ => n
        }
    }).transform(elem).head.asInstanceOf[Elem]

}

object ZapiIterElem {
    implicit def elemToZapiIterElem(from: Elem): ZapiIterElem = new ZapiIterElem(from)
}
