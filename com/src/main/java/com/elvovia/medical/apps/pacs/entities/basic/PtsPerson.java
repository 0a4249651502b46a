/*
 * Person entity holding names, identification and tax data, phone numbers and a free-text address;
 * its linked address entities are found by querying the address collection for this person. Each
 * name setter, including setMotherName, recomputes a stored full name, which getFullName returns
 * and compareTo uses for ordering. Identification type and tax office are held as entity
 * references resolved through the context. The report getters return names passed through
 * StringTools.filterHtmlEntities.
 */
package com.elvovia.medical.apps.pacs.entities.basic;

import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.StringTools;
import com.elvovia.noah.domain.commerce.TaxOffice;
import com.elvovia.noah.domain.common.Person;
import com.elvovia.noah.domain.common.person.IdentificationType;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsPerson extends AbstractEntity implements Person {

	static final long serialVersionUID = 3083004166279485954L;

	protected String firstName;
	protected String fatherName;
	protected String motherName;
	protected String lastName;
	/**
	 * Derived field rebuilt only by updateFullName; it stays null until one of the four name
	 * setters has been called.
	 */
	protected String fullName;
	protected boolean isNatural;
	protected EntityRef<IdentificationType> identificationTypeRef = new EntityRef<IdentificationType>();
	protected String identitifationNo;
	protected String taxRegistryNo;
	/**
	 * Created where it is declared, so getTaxOffice and setTaxOffice use it without a null check,
	 * unlike the identification type reference.
	 */
	protected EntityRef<TaxOffice> taxOfficeRef = new EntityRef<TaxOffice>();
	/**
	 * Transient cache for getAddresses, so the view is rebuilt after deserialization.
	 */
	protected transient EntityCollection addresses;
	protected String mobileTelNo;
	protected String telephoneNo;
	/**
	 * Plain text kept separately from the address entities returned by getAddresses.
	 */
	protected String address;

	public PtsPerson(NoahContext noahContext, EntityCollection entityCollection)
			throws NoahException {
		super(noahContext, entityCollection);
	}

	/**
	 * Returns the departments of this person; always <tt>null</tt> here.
	 */
	public PtsDepartment[] getDepartments(NoahContext nc)
			throws NoahException {
		return null;
	}

	@Override
	public String getFirstName() {
		return firstName;
	}

	public String getReportFirstName() {
		return StringTools.filterHtmlEntities(getFirstName());
	}

	@Override
	public String getFatherName() {
		return fatherName;
	}

	public String getReportFatherName() {
		return StringTools.filterHtmlEntities(getFatherName());
	}

	public String getMotherName() {
		return motherName;
	}

	public String getReportMotherName() {
		return StringTools.filterHtmlEntities(getMotherName());
	}

	public void setMotherName(String motherName) {
		this.motherName = motherName;
		updateFullName();
	}

	@Override
	public String getLastName() {
		return lastName;
	}

	public String getReportLastName() {
		return StringTools.filterHtmlEntities(getLastName());
	}

	/**
	 * Builds the last name, then the first name, then the father's and mother's names in
	 * parentheses, skipping null or empty parts. For example, last L, first F, father P and no
	 * mother gives "L F (P) ", which is trimmed to "L F (P)". With all four parts empty, the
	 * result is the empty string.
	 */
	protected void updateFullName() {
		StringBuffer buff = new StringBuffer(100);
		if (lastName != null && !lastName.equals("")) {
			buff.append(lastName).append(' ');
		}
		if (firstName != null && !firstName.equals("")) {
			buff.append(firstName).append(' ');
		}
		if (fatherName != null && !fatherName.equals("")) {
			buff.append('(').append(fatherName).append(')').append(' ');
		}
		if (motherName != null && !motherName.equals("")) {
			buff.append('(').append(motherName).append(')');
		}
		this.fullName = buff.toString().trim();
	}

	@Override
	public String getFullName() {
		return fullName;
	}

	public String getType() {
		return "Person";
	}

	@Override
	public EntityCollection getAddresses(NoahContext nc)
			throws NoahException {
		// The view is built once and reused. It is filtered on the person field equal to this
		// entity and taken from the base that EntitiesSetup.getPtsBase returns for the calling
		// context.
		if (addresses == null) {
			EntityCollection realEntityCollection = EntitiesSetup
					.getPtsBase(nc).getEntityCollection(nc,
							"pts.parameters.Addresses");
			EntityFindConstraints query = realEntityCollection
					.createConstraints(nc);
			query.setExpression(query.eq(nc, "person", this));
			addresses = createView(nc, "pts.parameters.Addresses", realEntityCollection, query);
		}
		return addresses;
	}

	@Override
	public boolean isNatural() {
		return isNatural;
	}

	@Override
	public IdentificationType getIdentificationType(NoahContext nc)
			throws NoahException {
		// The null check covers a reference that has not been created yet; setIdentificationType
		// creates it in that case.
		return identificationTypeRef != null ? identificationTypeRef
				.get(nc)
				: null;
	}

	@Override
	public String getIdentitifationNo() {
		return identitifationNo;
	}

	@Override
	public String getTaxRegistryNo() {
		return taxRegistryNo;
	}

	@Override
	public TaxOffice getTaxOffice(NoahContext nc) throws NoahException {
		return taxOfficeRef.get(nc);
	}

	@Override
	public String getMobileTelNo() {
		return mobileTelNo;
	}

	@Override
	public void setFirstName(NoahContext nc, String firstName) {
		this.firstName = firstName;
		updateFullName();
	}

	@Override
	public void setFatherName(NoahContext nc, String fatherName) {
		this.fatherName = fatherName;
		updateFullName();
	}

	@Override
	public void setLastName(NoahContext nc, String lastName) {
		this.lastName = lastName;
		updateFullName();
	}

	@Override
	public void setNatural(NoahContext nc, boolean value) {
		isNatural = value;
	}

	@Override
	public void setTaxRegistryNo(NoahContext nc, String taxRegistryNo) {
		this.taxRegistryNo = taxRegistryNo;
	}

	@Override
	public void setTaxOffice(NoahContext nc, TaxOffice taxOffice)
			throws NoahException {
		taxOfficeRef.set(nc, taxOffice);
	}

	@Override
	public void setIdentificationType(NoahContext nc,
									  IdentificationType identificationType) throws NoahException {
		if (identificationTypeRef == null) {
			identificationTypeRef = new EntityRef<IdentificationType>(nc,
					identificationType);
		} else {
			identificationTypeRef.set(nc, identificationType);
		}
	}

	@Override
	public void setIdentitifationNo(NoahContext nc, String identitifationNo) {
		this.identitifationNo = identitifationNo;
	}

	@Override
	public void setMobileTelNo(NoahContext nc, String mobileTelNo) {
		this.mobileTelNo = mobileTelNo;
	}

	/**
	 * Returns a negative integer, zero, or a positive integer as this object is
	 * less than, equal to, or greater than the specified object.
	 *
	 * @param obj Object
	 * @return int
	 */
	@Override
	public int compareTo(Object obj) {
		// A null argument sorts this person after it. Any object that is not of this class or a
		// subclass raises IllegalArgumentException; otherwise the full names are compared with
		// String.compareTo.
		if (obj == null) {
			return 1;
		} else if (!this.getClass().isAssignableFrom(obj.getClass())) {
			throw new IllegalArgumentException(
					"Cannot compare non-Person instance with Person");
		}
		return getFullName().compareTo(((PtsPerson) obj).getFullName());
	}

	public String getTelephoneNo() {
		return telephoneNo;
	}

	/**
	 * Unlike the name setters, this setter and setAddress take no context and leave the full name
	 * untouched.
	 */
	public void setTelephoneNo(String telephoneNo) {
		this.telephoneNo = telephoneNo;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
