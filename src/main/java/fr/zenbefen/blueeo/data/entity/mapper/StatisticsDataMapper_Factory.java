/*
 * Supplies StatisticsDataMapper instances; create() returns the one shared factory, and each
 * get(), provideInstance or newStatisticsDataMapper call builds a fresh mapper, since its
 * constructor takes no arguments.
 */
package fr.zenbefen.blueeo.data.entity.mapper;

import dagger.internal.Factory;

public final class StatisticsDataMapper_Factory implements Factory<StatisticsDataMapper> {
  private static final StatisticsDataMapper_Factory INSTANCE = new StatisticsDataMapper_Factory();

  @Override
  public StatisticsDataMapper get() {
    return provideInstance();
  }

  public static StatisticsDataMapper provideInstance() {
    return new StatisticsDataMapper();
  }

  public static StatisticsDataMapper_Factory create() {
    return INSTANCE;
  }

  public static StatisticsDataMapper newStatisticsDataMapper() {
    return new StatisticsDataMapper();
  }
}
