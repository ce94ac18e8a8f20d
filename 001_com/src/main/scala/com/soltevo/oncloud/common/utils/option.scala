package com.soltevo.oncloud.common.utils

object option {

  final implicit class OptionOps[T](val o: Option[T]) extends AnyVal {

    // Merges two options: both defined are combined, otherwise the defined one (if any) is kept
    def |+| (opt: Option[T])(combine: (T,T) => T) : Option[T] = {
      // combine runs only when both are defined, e.g. Some(2) |+| Some(3)(_ + _) gives Some(5).
      if (o.isDefined && opt.isDefined) Some(combine(o.get, opt.get))
      else if (o.isDefined) o
      else if (opt.isDefined) opt
      else None
    }

  }

}
