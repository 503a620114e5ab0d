/*
 * Fills three fields of the eoplus LectureFicheProcess from Provider objects: injectMembers asks
 * each provider for a value and hands it to the matching static setter, which writes the field
 * directly. The static setters can also be called alone to set a single field, and create() is a
 * factory equivalent to the constructor.
 */
package fr.zenbefen.blueeo.services.process.lecturefiche.eoplus;

import dagger.MembersInjector;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.data.entity.mapper.StatisticsDataMapper;
import fr.zenbefen.blueeo.domain.repository.LicenceRepository;

import javax.inject.Provider;

public final class LectureFicheProcess_MembersInjector
        implements MembersInjector<LectureFicheProcess> {
    /**
     * Providers are held rather than values, so each injectMembers call fetches fresh results from
     * them.
     */
    private final Provider<ParametreDataMapper> parametreDataMapperProvider;
    private final Provider<StatisticsDataMapper> statisticsDataMapperProvider;
    private final Provider<LicenceRepository> licenceRepositoryProvider;

    public LectureFicheProcess_MembersInjector(
            Provider<ParametreDataMapper> parametreDataMapperProvider,
            Provider<StatisticsDataMapper> statisticsDataMapperProvider,
            Provider<LicenceRepository> licenceRepositoryProvider) {
        this.parametreDataMapperProvider = parametreDataMapperProvider;
        this.statisticsDataMapperProvider = statisticsDataMapperProvider;
        this.licenceRepositoryProvider = licenceRepositoryProvider;
    }

    /**
     * Static factory that passes the three providers to the constructor unchanged.
     */
    public static MembersInjector<LectureFicheProcess> create(Provider<ParametreDataMapper> parametreDataMapperProvider, Provider<StatisticsDataMapper> statisticsDataMapperProvider, Provider<LicenceRepository> licenceRepositoryProvider) {
        return new LectureFicheProcess_MembersInjector(parametreDataMapperProvider, statisticsDataMapperProvider, licenceRepositoryProvider);
    }

    @Override
    public void injectMembers(LectureFicheProcess instance) {
        // Each provider's get() runs once per call, in the order parameter mapper, statistics
        // mapper, licence repository.
        injectParametreDataMapper(instance, parametreDataMapperProvider.get());
        injectStatisticsDataMapper(instance, statisticsDataMapperProvider.get());
        injectLicenceRepository(instance, licenceRepositoryProvider.get());
    }

    /**
     * The field is assigned directly, so it must be visible from this package.
     */
    public static void injectParametreDataMapper(LectureFicheProcess instance, ParametreDataMapper parametreDataMapper) {
        instance.parametreDataMapper = parametreDataMapper;
    }

    public static void injectStatisticsDataMapper(LectureFicheProcess instance, StatisticsDataMapper statisticsDataMapper) {
        instance.statisticsDataMapper = statisticsDataMapper;
    }

    public static void injectLicenceRepository(LectureFicheProcess instance, LicenceRepository licenceRepository) {
        instance.licenceRepository = licenceRepository;
    }
}
