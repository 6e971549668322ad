/*
 * Contract for fragments that can clear their input fields on request.
 */
package it.zaldetro.reikirooms.framework;

public interface FragmentInterface {

    void emptyFields();

}
