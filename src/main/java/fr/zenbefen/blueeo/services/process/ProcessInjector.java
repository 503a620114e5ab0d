/*
 * Declares one inject overload for each of two fiche readers and four fiche writers.
 * ProcessFactory passes an implementation to every process, and the compile-time type of the
 * argument chooses the overload.
 */
package fr.zenbefen.blueeo.services.process;

import fr.zenbefen.blueeo.services.process.ecriturefiche.eo36.EcritureFicheProcess;
import fr.zenbefen.blueeo.services.process.lecturefiche.eoplus.LectureFicheProcess;

public interface ProcessInjector {
    void inject(LectureFicheProcess target);

    void inject(fr.zenbefen.blueeo.services.process.lecturefiche.navigueohifi.LectureFicheProcess lectureFicheProcess);

    void inject(fr.zenbefen.blueeo.services.process.ecriturefiche.eoplus.EcritureFicheProcess target);

    void inject(fr.zenbefen.blueeo.services.process.ecriturefiche.eo36old.EcritureFicheProcess target);

    void inject(fr.zenbefen.blueeo.services.process.ecriturefiche.navigueohifi.EcritureFicheProcess navigueohifi);

    void inject(EcritureFicheProcess ecritureFicheProcess);


}
