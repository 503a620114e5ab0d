package fr.zenbefen.blueeo.services.process.flash;

/**
 * Empty interface: it declares no methods, so implementing it adds no obligations.
 */
public interface IFlashProcess {
}
