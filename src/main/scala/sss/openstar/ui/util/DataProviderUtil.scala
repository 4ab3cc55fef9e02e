/*
 * Adapts a ProviderSupport (a paged fetch and a count, both taking an optional string filter) into
 * Vaadin DataProviders. withFilter passes the query's filter through as its toString; apply
 * ignores filtering and always passes None.
 */
package sss.openstar.ui.util

import com.vaadin.flow.data.provider.{DataProvider, Query}

import java.util.stream.Stream

/**
 * Useful functions: ie conversion from scala types to java.streams for Vaadin usage.
 *
 */
object DataProviderUtil {

  trait ProviderSupport[T]{
    def page(offset: Int, limit: Int, filter: Option[String]): Seq[T]
    def count(filter: Option[String]): Int
  }

  /**
   * Builds a ProviderSupport from two plain functions: p is (offset, limit, filter) and c is the
   * count for a filter.
   */
  def createProviderSupport[T](p: (Int, Int, Option[String]) => Seq[T], c: (Option[String]) => Int): ProviderSupport[T] = {
    new ProviderSupport[T] {
      override def page(offset: Int, limit: Int, filter: Option[String]): Seq[T] = p(offset, limit, filter)
      override def count(filter: Option[String]): Int = c(filter)
    }
  }

  def withFilter[T, F](impl: ProviderSupport[T]): DataProvider[T, F] = {
    def fetchPage(query: Query[T, F]): Stream[T] = {
      import scala.jdk.CollectionConverters._
      val offset = query.getOffset
      val filter: Option[String] = queryToFilterOpt[F, T](query)
      val limit = query.getLimit

      // Vaadin's offset and limit pass straight through, so page must return at most limit items,
      // and count must agree with it for the same filter.
      val results = impl.page(offset, limit, filter).asJava
      results.stream()
    }

    DataProvider.fromFilteringCallbacks[T, F](
      query => fetchPage(query),
      q => impl.count(queryToFilterOpt[F, T](q))
    )

  }

  /**
   * A filter object "abc" gives Some("abc"); an absent filter gives None.
   */
  private def queryToFilterOpt[F, T](query: Query[T, F]): Option[String] = {
    if (query.getFilter().isPresent)
      Option(query.getFilter().get()).map(_.toString)
    else None
  }

  def apply[T](impl: ProviderSupport[T]): DataProvider[T, Void] = {

    // The filter type is Void and is never read, so the query's filter parameter is left as a
    // wildcard.
    def fetchPage(query: Query[T, _]): Stream[T] = {
      import scala.jdk.CollectionConverters._
      val offset = query.getOffset
      val limit = query.getLimit
      val results = impl.page(offset, limit, None).asJava
      results.stream()
    }

    DataProvider.fromCallbacks[T](
      query => fetchPage(query),
      q => impl.count(None)
    )

  }

}
