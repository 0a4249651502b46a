/*
 * Registers client view specs for reference-data entities, and for two detail lists (addresses and
 * events), in the shared ClientSpecRepository. setupViews calls one define method per view. Each
 * define method builds field specs and wraps them in a collection view. That view is bound to the
 * entity collection of the same name through EntitiesSetup.getCollectionRef and handed to
 * repository.defineViewSpec. Later methods fetch earlier views by name with getViewSpec to feed
 * their option pickers, so the call order in setupViews is a dependency order.
 */
package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.medical.apps.pacs.entities.basic.PtsAddress;
import com.elvovia.medical.apps.pacs.entities.basic.PtsAddressType;
import com.elvovia.medical.apps.pacs.entities.basic.PtsCountry;
import com.elvovia.medical.apps.pacs.entities.basic.PtsIdentificationType;
import com.elvovia.medical.apps.pacs.entities.basic.PtsSex;
import com.elvovia.medical.apps.pacs.entities.basic.PtsTaxOffice;
import com.elvovia.medical.apps.pacs.entities.basic.PtsWeekDay;
import com.elvovia.medical.apps.pacs.entities.basic.PtsZipCode;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsDayName;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsDayType;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsDurationUnit;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsEventBusyType;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsEventRecurrencePattern;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsHour;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsMinute;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsMonthName;
import com.elvovia.medical.apps.pacs.entities.basic.scheduling.PtsWeekCardinal;
import com.elvovia.medical.apps.pacs.entities.schedule.PtsEvent;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.BooleanFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.DateFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.OrderByField;

import java.text.SimpleDateFormat;

/**
 * Holds the context and repository that every define method uses; setupViews is the only public
 * method, and the constructor registers nothing.
 */
public class BasicViewsSetup {

	/**
	 * Context passed to every getCollectionRef, bindEntityCollection and createCollectionViewSpec
	 * call, so all views here are bound within the same context.
	 */
	NoahContext ctx;
	/**
	 * Repository from getInstance; views are registered here and also looked up here by name,
	 * which is how one define method reaches the output of another.
	 */
	ClientSpecRepository repository;
	
	public BasicViewsSetup(NoahContext ctx) {
		this.ctx = ctx;
		this.repository = ClientSpecRepository.getInstance();
	}
	
	/**
	 * The order is a dependency order: each method that calls getViewSpec for a name comes after
	 * the method that registers it. For example, zip codes read Countries; addresses read
	 * Countries, ZipCodes and AddressTypes; events read hours, minutes, the scheduling lists and
	 * EventBusyTypes. The first NoahException stops the run, and nothing here removes the views
	 * registered before it.
	 */
	public void setupViews() throws NoahException {
		defineCountriesViewSpec();
		defineZipCodesViewSpec();
		defineTaxOfficesViewSpec();
		defineIdentitificationTypesViewSpec();
		defineSexesViewSpec();
		defineWeekDaysViewSpec();
		defineAddressTypesViewSpec();
		defineAddressesDetailViewSpec();
		defineHoursViewSpec();
		defineMinutesViewSpec();
		defineDurationUnitsViewSpec();
		defineRecurrencePatternsViewSpec();
		defineDayTypesViewSpec();
		defineWeekCardinalsViewSpec();
		defineDayNamesViewSpec();
		defineMonthNamesViewSpec();
		defineEventBusyTypesViewSpecs();
		defineEventsDetailViewSpec();
	}
	
	/**
	 * Builds the countries list and its entry form in one createCollectionViewSpec call, which
	 * takes the list ordering and fields, a singular key, the form grid size, the form fields and
	 * their grid positions.
	 */
	protected void defineCountriesViewSpec() throws NoahException {
		Class entityClass = PtsCountry.class;

		// The same spec instance goes into both the list array and the form array, so width 30 and
		// the required flag apply in both places.
		StringFieldSpec nameSpec = new StringFieldSpec("pts.parameters.Countries", entityClass, "name");
		nameSpec.setWidth(30);
		nameSpec.setRequired(true);
		
		BooleanFieldSpec inEcSpec = new BooleanFieldSpec("pts.parameters.Countries", entityClass, "inEC");

		// The form is 2 rows by 1 column. Each {row, column} pair in the int array places the form
		// field at the same index, so name sits at row 1 and inEC at row 2 below it.
		CollectionViewSpec collectionView = CollectionViewSpec.createCollectionViewSpec(
				ctx, 
				"pts.parameters.Countries", 
				"/com/elvovia/medical/apps/pacs/resources/icons/countries.png", 
				EntitiesSetup.getCollectionRef(ctx, "pts.parameters.Countries"), 
				entityClass, 
				new OrderByField[] 
					{ 
						new OrderByField("name")
					}, 
				new EntityFieldSpec[] 
					{
						nameSpec,
						inEcSpec
					},
				"pts.parameters.Country",
				2, // rows
				1, // columns
				new EntityFieldSpec[] 
						{
							nameSpec,
							inEcSpec
						},
				new int[][] 
					{ 
						{ 1, 1 }, 
						{ 2, 1 }
					}, 
				null, 
				true);
		
		// getEntitySpec(entityClass) reaches the entity spec the factory built; countries is the
		// only view in this class that turns on multiple inserts.
		collectionView.getEntitySpec(entityClass).setAllowsMultipleInserts(true);

		// Registered under pts.parameters.Countries, the name that defineZipCodesViewSpec and
		// defineAddressesDetailViewSpec fetch later.
		repository.defineViewSpec(collectionView);		
	}
	
	/**
	 * Zip codes carry a country picker fed by the countries view, so this method relies on
	 * defineCountriesViewSpec having run first.
	 */
	protected void defineZipCodesViewSpec() throws NoahException {
		// The cast needs the spec registered under this name to be a CollectionViewSpec, which
		// defineCountriesViewSpec provides.
		CollectionViewSpec countriesView =
				(CollectionViewSpec)repository.getViewSpec("pts.parameters.Countries");

		Class entityClass = PtsZipCode.class;

		StringFieldSpec codeSpec = new StringFieldSpec("pts.parameters.ZipCodes", entityClass, "code");
		// Code width 6 and city width 15 apply in both list and form, because the same spec
		// objects appear in both arrays.
		codeSpec.setWidth(6);
		codeSpec.setRequired(true);
		
		StringFieldSpec citySpec = new StringFieldSpec("pts.parameters.ZipCodes", entityClass, "city");
		citySpec.setWidth(15);
		citySpec.setRequired(true);
		
		// The picker lists countries from countriesView by their name property and is required,
		// like code and city.
		OptionsFieldSpec countrySpec = new OptionsFieldSpec("pts.parameters.ZipCodes", entityClass, "country",	countriesView, "name");
		countrySpec.setRequired(true);
		// In the list the country shows through the dotted path country.name as a string column,
		// while the form uses the countrySpec picker instead.
		StringFieldSpec countryNameSpec = new StringFieldSpec("pts.parameters.ZipCodes", entityClass, "country.name");
		countryNameSpec.setWidth(15);
		
		// List columns are code, city and country name, ordered by code. The form is 2 by 2 with
		// code at (1,1), city at (1,2) and the picker at (2,1), leaving (2,2) empty.
		CollectionViewSpec collectionView = CollectionViewSpec.createCollectionViewSpec(
				ctx, 
				"pts.parameters.ZipCodes", 
				"/com/elvovia/medical/apps/pacs/resources/icons/zip_codes.png", 
				EntitiesSetup.getCollectionRef(ctx, "pts.parameters.ZipCodes"), 
				entityClass, 
				new OrderByField[] 
					{ 
						new OrderByField("code")
					}, 
				new EntityFieldSpec[] 
					{
						codeSpec,
						citySpec,
						countryNameSpec
					},
				"pts.parameters.ZipCode",
				2, //rows
				2, //columns
				new EntityFieldSpec[] 
					{
						codeSpec,
						citySpec,
						countrySpec
					},
				new int[][] 
					{ 
						{ 1, 1 },
						{ 1, 2 },
						{ 2, 1 }
					}, 
				null, 
				true);
		
		repository.defineViewSpec(collectionView);		
	}
	
	/**
	 * One required name field serves both the list, ordered by name, and a 1 by 1 form.
	 */
	protected void defineTaxOfficesViewSpec() throws NoahException {
		Class entityClass = PtsTaxOffice.class;

		StringFieldSpec nameSpec = new StringFieldSpec("pts.parameters.TaxOffices", entityClass, "name");
		nameSpec.setWidth(30);
		nameSpec.setRequired(true);

		CollectionViewSpec collectionView = CollectionViewSpec.createCollectionViewSpec(
				ctx, 
				"pts.parameters.TaxOffices", 
				"/com/elvovia/medical/apps/pacs/resources/icons/tax_offices.png", 
				EntitiesSetup.getCollectionRef(ctx, "pts.parameters.TaxOffices"), 
				entityClass, 
				new OrderByField[] 
					{ 
						new OrderByField("name")
					}, 
				new EntityFieldSpec[] 
					{
						nameSpec
					},
					"pts.parameters.TaxOffice",
					1, //rows
					1, //columns
					new EntityFieldSpec[] 
							{
								nameSpec
							},
					new int[][] 
						{ 
							{ 1, 1 }
						}, 
					null, 
					true);
		
		repository.defineViewSpec(collectionView);		
	}
	
	/**
	 * Assembled by hand rather than through the factory: only a browse mode is added and no entity
	 * spec is set.
	 */
	protected void defineIdentitificationTypesViewSpec() throws NoahException {
		Class entityClass = PtsIdentificationType.class;

		StringFieldSpec nameSpec = new StringFieldSpec("pts.parameters.IdentitificationTypes", entityClass, "name");
		nameSpec.setWidth(30);
		
		CollectionViewSpec collectionView = new CollectionViewSpec("pts.parameters.IdentitificationTypes", null);
		// Each hand-built view here binds to its collection ref under its own name before its mode
		// is added.
		collectionView.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.parameters.IdentitificationTypes"));
		
		EntityFieldSpec[] fields =
			new EntityFieldSpec[] {
				nameSpec
			};

		// The browse mode alone decides list columns and ordering; fields is the one-element array
		// built just above.
		CollectionViewModeSpec browseMode = new CollectionViewModeSpec(collectionView, "collectionview.Browse");
		browseMode.setOrderByField(new OrderByField("name"));
		browseMode.setFields(fields);
		collectionView.addModeSpec(browseMode);

		repository.defineViewSpec(collectionView);		
	}
	
	/**
	 * Same shape as the identification types view, except rows are ordered by the code property
	 * while only name is shown, so the list follows code order rather than alphabetical name
	 * order.
	 */
	protected void defineWeekDaysViewSpec() throws NoahException {
		Class entityClass = PtsWeekDay.class;

		StringFieldSpec nameSpec = new StringFieldSpec("pts.parameters.WeekDays", entityClass, "name");
		nameSpec.setWidth(30);
		
		CollectionViewSpec collectionView = new CollectionViewSpec("pts.parameters.WeekDays", null);
		collectionView.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.parameters.WeekDays"));
		
		EntityFieldSpec[] fields =
			new EntityFieldSpec[] {
				nameSpec
			};

		CollectionViewModeSpec browseMode = new CollectionViewModeSpec(collectionView, "collectionview.Browse");
		browseMode.setOrderByField(new OrderByField("code"));
		browseMode.setFields(fields);
		collectionView.addModeSpec(browseMode);

		repository.defineViewSpec(collectionView);		
	}

	/**
	 * One name column ordered by name, built in the same hand-made way.
	 */
	protected void defineSexesViewSpec() throws NoahException {
		Class entityClass = PtsSex.class;

		StringFieldSpec nameSpec = new StringFieldSpec("pts.parameters.Sexes", entityClass, "name");
		nameSpec.setWidth(30);
		
		CollectionViewSpec collectionView = new CollectionViewSpec("pts.parameters.Sexes", null);
		collectionView.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.parameters.Sexes"));
		
		EntityFieldSpec[] fields =
			new EntityFieldSpec[] {
				nameSpec
			};

		CollectionViewModeSpec browseMode = new CollectionViewModeSpec(collectionView, "collectionview.Browse");
		browseMode.setOrderByField(new OrderByField("name"));
		browseMode.setFields(fields);
		collectionView.addModeSpec(browseMode);

		repository.defineViewSpec(collectionView);		
	}
	
	/**
	 * defineAddressesDetailViewSpec fetches this view by name for its address type picker, so
	 * setupViews registers it before addresses.
	 */
	protected void defineAddressTypesViewSpec() throws NoahException {
		Class entityClass = PtsAddressType.class;

		StringFieldSpec nameSpec = new StringFieldSpec("pts.parameters.AddressTypes", entityClass, "name");
		nameSpec.setWidth(30);
		
		CollectionViewSpec collectionView = new CollectionViewSpec("pts.parameters.AddressTypes", null);
		collectionView.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.parameters.AddressTypes"));
		
		EntityFieldSpec[] fields =
			new EntityFieldSpec[] {
				nameSpec
			};

		CollectionViewModeSpec browseMode = new CollectionViewModeSpec(collectionView, "collectionview.Browse");
		browseMode.setOrderByField(new OrderByField("name"));
		browseMode.setFields(fields);
		collectionView.addModeSpec(browseMode);

		repository.defineViewSpec(collectionView);		
	}
	
	/**
	 * Builds the addresses list shown as a detail of another entity, plus the add and edit form
	 * for one address. It fetches the countries and zip codes views, and the address types view,
	 * for its pickers.
	 */
	protected void defineAddressesDetailViewSpec() throws NoahException {
		CollectionViewSpec countriesView =
			(CollectionViewSpec)repository.getViewSpec("pts.parameters.Countries");
		CollectionViewSpec zipCodesView =
			(CollectionViewSpec)repository.getViewSpec("pts.parameters.ZipCodes");

		// Holding null in a String variable gives the argument a definite static type for overload
		// resolution.
		String nullText = null;
		Class entityClass = PtsAddress.class;

		// Besides the view name, the constructor takes the strings addresses and person, in the
		// same way defineEventsDetailViewSpec passes events and entity.
		DetailCollectionViewSpec addressesDetail = 
				new DetailCollectionViewSpec("pts.parameters.Addresses", nullText, "addresses", "person");
		addressesDetail.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.parameters.Addresses"));
		
		// List columns read type.name through the type reference, then street name, street number
		// and city, ordered by streetName below.
		StringFieldSpec typeNameSpec = new StringFieldSpec("pts.parameters.Addresses", entityClass, "type.name");
		typeNameSpec.setWidth(15);
		StringFieldSpec streetNameSpec = new StringFieldSpec("pts.parameters.Addresses", entityClass, "streetName");
		streetNameSpec.setWidth(25);
		StringFieldSpec streetNoSpec = new StringFieldSpec("pts.parameters.Addresses", entityClass, "streetNo");
		streetNoSpec.setWidth(25);
		StringFieldSpec citySpec = new StringFieldSpec("pts.parameters.Addresses", entityClass, "city");
		citySpec.setWidth(25);
		
		EntityFieldSpec[] fields =
			new EntityFieldSpec[] {
				typeNameSpec,
				streetNameSpec,
				streetNoSpec,
				citySpec
			};

		CollectionViewModeSpec browseMode = new CollectionViewModeSpec(addressesDetail, "collectionview.Browse");
		browseMode.setOrderByField(new OrderByField("streetName"));
		browseMode.setFields(fields);
		addressesDetail.addModeSpec(browseMode);
		
		// selectMode is not added as it stands; its Confirm copy is added near the end, so confirm
		// carries the browse columns and ordering.
		CollectionViewModeSpec selectMode = browseMode.copy("collectionview.Select");
		
		EntityViewSpec entityView = new EntityViewSpec("pts.parameters.Addresses", null, entityClass);
		// The form is a 4-row, 1-column grid. Each setFieldAt call below fills one row with a
		// group of fields: type and description, then phones, then street, then zip, city and
		// country.
		EntityViewModeSpec addMode = new EntityViewModeSpec(entityView, "entityview.AddEntity", 4, 1);
		// The placeholders {0} and {1} are paired in order with the streetName and streetNo
		// properties named in the array.
		addMode.setTitle("{0} {1}", "pts.parameters.Address", new String[] { "streetName", "streetNo" });
		
		// The type picker draws names from the AddressTypes view. The setWidth calls below address
		// these fields by array index, so reordering the array would move widths 10 and 30 onto
		// other fields.
		EntityFieldSpec[] typeAndDescriptionFields =
				new EntityFieldSpec[] {
						new OptionsFieldSpec("pts.parameters.Addresses", entityClass, "type",
								(CollectionViewSpec)repository.getViewSpec("pts.parameters.AddressTypes"),
								"name",
								"name",
								5,
								false),
						new StringFieldSpec("pts.parameters.Addresses", entityClass, "description")
				};
		typeAndDescriptionFields[0].setWidth(10);
		typeAndDescriptionFields[1].setWidth(30);
	
		addMode.setFieldAt(1, 1, typeAndDescriptionFields);
		
		// All three phone fields get width 10, set by index as above.
		EntityFieldSpec[] phoneFields =
				new EntityFieldSpec[] {
						new StringFieldSpec("pts.parameters.Addresses", entityClass, "telNo1"),
						new StringFieldSpec("pts.parameters.Addresses", entityClass, "telNo2"),
						new StringFieldSpec("pts.parameters.Addresses", entityClass, "faxNo")
				};
		phoneFields[0].setWidth(10);
		phoneFields[1].setWidth(10);
		phoneFields[2].setWidth(10);

		addMode.setFieldAt(2, 1, phoneFields);
		// Street name is given width 20 and street number width 5, so both fit in row 3.
		EntityFieldSpec[] streetFields =
				new EntityFieldSpec[] {
						new StringFieldSpec("pts.parameters.Addresses", entityClass, "streetName"),
						new StringFieldSpec("pts.parameters.Addresses", entityClass, "streetNo")
				};
		streetFields[0].setWidth(20);
		streetFields[1].setWidth(5);

		addMode.setFieldAt(3, 1, streetFields);
		
		// Zip code and country are pickers fed by the views fetched at the top of the method; only
		// city gets an explicit width.
		EntityFieldSpec[] zipFields =
				new EntityFieldSpec[] {
						new OptionsFieldSpec("pts.parameters.Addresses", entityClass, "zipCode", zipCodesView, "code"),
						new StringFieldSpec("pts.parameters.Addresses", entityClass, "city"),
						new OptionsFieldSpec("pts.parameters.Addresses", entityClass, "country", countriesView, "name")
				};
		
		zipFields[1].setWidth(10);

		// Only the zip code picker is marked to refresh on change; city and country are not.
		zipFields[0].setRefreshOnChange(true);
		
		addMode.setFieldAt(4, 1, zipFields);
		
		// Edit mode is copied from add mode after all four rows are placed, so the copy is taken
		// from the finished layout and title.
		entityView.addModeSpec(addMode);
		entityView.addModeSpec(
				addMode.copy("entityview.EditEntity"));

		// Confirm is derived from browse through selectMode and is the last mode added to the
		// detail list.
		addressesDetail.addModeSpec(
				selectMode.copy("collectionview.Confirm"));
		
		// Attaches the entity form before registration, so the spec handed to the repository
		// already carries it.
		addressesDetail.setEntitySpec(entityView);
		
		repository.defineViewSpec(addressesDetail);
	}
	
	/**
	 * Hours list ordered by name; the events form fetches it twice, for the start and the end hour
	 * pickers.
	 */
	protected void defineHoursViewSpec() throws NoahException {
		Class entityClass = PtsHour.class;

		StringFieldSpec nameSpec = new StringFieldSpec("pts.basic.scheduling.hours", entityClass, "name");
		nameSpec.setWidth(30);
		
		CollectionViewSpec collectionView = new CollectionViewSpec("pts.basic.scheduling.hours", null);
		collectionView.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.basic.scheduling.hours"));
		
		EntityFieldSpec[] fields =
			new EntityFieldSpec[] {
				nameSpec
			};

		CollectionViewModeSpec browseMode = new CollectionViewModeSpec(collectionView, "collectionview.Browse");
		browseMode.setOrderByField(new OrderByField("name"));
		browseMode.setFields(fields);
		collectionView.addModeSpec(browseMode);

		repository.defineViewSpec(collectionView);		
	}
	
	/**
	 * Minutes list ordered by name; the events form fetches it for the start and end minute
	 * pickers.
	 */
	protected void defineMinutesViewSpec() throws NoahException {
		Class entityClass = PtsMinute.class;

		StringFieldSpec nameSpec = new StringFieldSpec("pts.basic.scheduling.minutes", entityClass, "name");
		nameSpec.setWidth(30);
		
		CollectionViewSpec collectionView = new CollectionViewSpec("pts.basic.scheduling.minutes", null);
		collectionView.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.basic.scheduling.minutes"));
		
		EntityFieldSpec[] fields =
			new EntityFieldSpec[] {
				nameSpec
			};

		CollectionViewModeSpec browseMode = new CollectionViewModeSpec(collectionView, "collectionview.Browse");
		browseMode.setOrderByField(new OrderByField("name"));
		browseMode.setFields(fields);
		collectionView.addModeSpec(browseMode);

		repository.defineViewSpec(collectionView);		
	}
	
	/**
	 * Ordered by the sortedOrder property rather than by the name it shows. The other scheduling
	 * lists below use the same ordering; hours and minutes are the exceptions.
	 */
	protected void defineDurationUnitsViewSpec() throws NoahException {
		Class entityClass = PtsDurationUnit.class;

		StringFieldSpec nameSpec = new StringFieldSpec("pts.basic.scheduling.durationUnits", entityClass, "name");
		nameSpec.setWidth(30);
		
		CollectionViewSpec collectionView = new CollectionViewSpec("pts.basic.scheduling.durationUnits", null);
		collectionView.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.basic.scheduling.durationUnits"));
		
		EntityFieldSpec[] fields =
			new EntityFieldSpec[] {
				nameSpec
			};

		CollectionViewModeSpec browseMode = new CollectionViewModeSpec(collectionView, "collectionview.Browse");
		browseMode.setOrderByField(new OrderByField("sortedOrder"));
		browseMode.setFields(fields);
		collectionView.addModeSpec(browseMode);

		repository.defineViewSpec(collectionView);		
	}
	
	/**
	 * The events recurrencePattern picker passes sortedOrder and name to its options field for
	 * this view.
	 */
	protected void defineRecurrencePatternsViewSpec() throws NoahException {
		Class entityClass = PtsEventRecurrencePattern.class;

		StringFieldSpec nameSpec = new StringFieldSpec("pts.basic.scheduling.recurrencePatterns", entityClass, "name");
		nameSpec.setWidth(30);
		
		CollectionViewSpec collectionView = new CollectionViewSpec("pts.basic.scheduling.recurrencePatterns", null);
		collectionView.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.basic.scheduling.recurrencePatterns"));
		
		EntityFieldSpec[] fields =
			new EntityFieldSpec[] {
				nameSpec
			};

		CollectionViewModeSpec browseMode = new CollectionViewModeSpec(collectionView, "collectionview.Browse");
		browseMode.setOrderByField(new OrderByField("sortedOrder"));
		browseMode.setFields(fields);
		collectionView.addModeSpec(browseMode);

		repository.defineViewSpec(collectionView);		
	}
	
	/**
	 * Day types feed the daily day type picker on the events form.
	 */
	protected void defineDayTypesViewSpec() throws NoahException {
		Class entityClass = PtsDayType.class;

		StringFieldSpec nameSpec = new StringFieldSpec("pts.basic.scheduling.dayTypes", entityClass, "name");
		nameSpec.setWidth(30);
		
		CollectionViewSpec collectionView = new CollectionViewSpec("pts.basic.scheduling.dayTypes", null);
		collectionView.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.basic.scheduling.dayTypes"));
		
		EntityFieldSpec[] fields =
			new EntityFieldSpec[] {
				nameSpec
			};

		CollectionViewModeSpec browseMode = new CollectionViewModeSpec(collectionView, "collectionview.Browse");
		browseMode.setOrderByField(new OrderByField("sortedOrder"));
		browseMode.setFields(fields);
		collectionView.addModeSpec(browseMode);

		repository.defineViewSpec(collectionView);		
	}
	
	/**
	 * Built with the factory like countries, giving a list and a one-field form with a 50-wide
	 * required name. The events form uses this view for its unavailableBecause picker.
	 */
	protected void defineEventBusyTypesViewSpecs() throws NoahException {
		Class entityClass = PtsEventBusyType.class;

		StringFieldSpec nameSpec = new StringFieldSpec("pts.basic.EventBusyTypes", entityClass, "name");
		nameSpec.setWidth(50);
		nameSpec.setRequired(true);
		
		CollectionViewSpec collectionView = CollectionViewSpec.createCollectionViewSpec(
				ctx, 
				"pts.basic.EventBusyTypes", 
				"/com/elvovia/medical/apps/pacs/resources/icons/clock_stop.png", 
				EntitiesSetup.getCollectionRef(ctx, "pts.basic.EventBusyTypes"), 
				entityClass, 
				new OrderByField[] 
					{ 
						new OrderByField("name")
					}, 
				new EntityFieldSpec[] 
					{
						nameSpec
					},
					"pts.basic.EventBusyType",
					1, //rows
					1, //columns
					new EntityFieldSpec[] 
							{
								nameSpec
							},
					new int[][] 
						{ 
							{ 1, 1 }
						}, 
					null, 
					true);
		
		repository.defineViewSpec(collectionView);		
	}

	/**
	 * Week cardinals are used twice by the events form, for the monthly and the yearly week
	 * cardinal pickers.
	 */
	protected void defineWeekCardinalsViewSpec() throws NoahException {
		Class entityClass = PtsWeekCardinal.class;

		StringFieldSpec nameSpec = new StringFieldSpec("pts.basic.scheduling.weekCardinals", entityClass, "name");
		nameSpec.setWidth(30);
		
		CollectionViewSpec collectionView = new CollectionViewSpec("pts.basic.scheduling.weekCardinals", null);
		collectionView.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.basic.scheduling.weekCardinals"));
		
		EntityFieldSpec[] fields =
			new EntityFieldSpec[] {
				nameSpec
			};

		CollectionViewModeSpec browseMode = new CollectionViewModeSpec(collectionView, "collectionview.Browse");
		browseMode.setOrderByField(new OrderByField("sortedOrder"));
		browseMode.setFields(fields);
		collectionView.addModeSpec(browseMode);

		repository.defineViewSpec(collectionView);		
	}
	
	/**
	 * Day names feed both the monthly and the yearly day pickers.
	 */
	protected void defineDayNamesViewSpec() throws NoahException {
		Class entityClass = PtsDayName.class;

		StringFieldSpec nameSpec = new StringFieldSpec("pts.basic.scheduling.dayNames", entityClass, "name");
		nameSpec.setWidth(30);
		
		CollectionViewSpec collectionView = new CollectionViewSpec("pts.basic.scheduling.dayNames", null);
		collectionView.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.basic.scheduling.dayNames"));
		
		EntityFieldSpec[] fields =
			new EntityFieldSpec[] {
				nameSpec
			};

		CollectionViewModeSpec browseMode = new CollectionViewModeSpec(collectionView, "collectionview.Browse");
		browseMode.setOrderByField(new OrderByField("sortedOrder"));
		browseMode.setFields(fields);
		collectionView.addModeSpec(browseMode);

		repository.defineViewSpec(collectionView);		
	}
	
	/**
	 * Month names feed both the yearlyMonth and yearlyMonth2 pickers.
	 */
	protected void defineMonthNamesViewSpec() throws NoahException {
		Class entityClass = PtsMonthName.class;

		StringFieldSpec nameSpec = new StringFieldSpec("pts.basic.scheduling.monthNames", entityClass, "name");
		nameSpec.setWidth(30);		
		CollectionViewSpec collectionView = new CollectionViewSpec("pts.basic.scheduling.monthNames", null);
		collectionView.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.basic.scheduling.monthNames"));
		
		EntityFieldSpec[] fields =
			new EntityFieldSpec[] {
				nameSpec
			};

		CollectionViewModeSpec browseMode = new CollectionViewModeSpec(collectionView, "collectionview.Browse");
		browseMode.setOrderByField(new OrderByField("sortedOrder"));
		browseMode.setFields(fields);
		collectionView.addModeSpec(browseMode);

		repository.defineViewSpec(collectionView);		
	}
	
	/**
	 * Builds the events detail list and a 17-row, 3-column form covering availability, start and
	 * end, recurrence rules by period, and a non-editable text area. Most inputs are marked
	 * refreshOnChange. Every lookup view it fetches by name, except the two category views, is
	 * registered earlier in setupViews.
	 */
	protected void defineEventsDetailViewSpec() throws NoahException {
		String nullText = null;
		Class entityClass = PtsEvent.class;

		DetailCollectionViewSpec eventsDetail = 
			new DetailCollectionViewSpec("pts.basic.Events", nullText, "events", "entity");
		eventsDetail.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.basic.Events"));
		
		StringFieldSpec listDescriptionSpec = new StringFieldSpec("pts.basic.Events", entityClass, "description");
		listDescriptionSpec.setWidth(25);

		// The list shows only description, ordered by description; the form later uses a separate
		// description spec of width 50.
		EntityFieldSpec[] fields =
			new EntityFieldSpec[] {
				listDescriptionSpec
			};

		CollectionViewModeSpec browseMode = new CollectionViewModeSpec(eventsDetail, "collectionview.Browse");
		browseMode.setOrderByField(new OrderByField("description"));
		browseMode.setFields(fields);
		eventsDetail.addModeSpec(browseMode);
		
		CollectionViewModeSpec selectMode = browseMode.copy("collectionview.Select");
		
		EntityViewSpec entityView = new EntityViewSpec("pts.basic.Events", null, entityClass);
		// The form has 17 rows by 3 columns. Rows 1 to 16 are filled below, and the calls passing
		// an extra 3 match the column count.
		EntityViewModeSpec addMode = new EntityViewModeSpec(entityView, "entityview.AddEntity", 17, 3);
		addMode.setTitle("pts.basic.Event");
		
		BooleanFieldSpec availableSpec = new BooleanFieldSpec("pts.basic.Events", entityClass, "available");
		availableSpec.setRefreshOnChange(true);
		CollectionViewSpec busyTypesView = (CollectionViewSpec)repository.getViewSpec("pts.basic.EventBusyTypes");
		// unavailableBecause takes its options from the busy types view and has the null option
		// turned off.
		OptionsFieldSpec unavailableBecauseSpec = 
			new OptionsFieldSpec("pts.basic.Events", entityClass, "unavailableBecause", 
					busyTypesView, "name", "name", 
					24, false);
		unavailableBecauseSpec.setWidth(15);
		unavailableBecauseSpec.setHasNullOption(false);
		
		// Neither of these views is defined by this class; both are fetched from the repository by
		// name.
		CollectionViewSpec availableCategoriesView = (CollectionViewSpec)repository.getViewSpec("pts.patients.AvailableCategories");
		CollectionViewSpec availableSubCategoriesView = (CollectionViewSpec)repository.getViewSpec("pts.patients.AvailableSubCategories");
		
		OptionsFieldSpec availableForCategorySpec = 
				new OptionsFieldSpec("pts.basic.Events", entityClass, "availableForCategory", 
						availableCategoriesView, "name", "name", 
						10, false);
		availableForCategorySpec.setRefreshOnChange(true);
		availableForCategorySpec.setWidth(15);
		
		// The sub-category picker uses the short constructor, as the address zip code and country
		// pickers do, and never calls setHasNullOption.
		OptionsFieldSpec availableForSubCategorySpec =
				new OptionsFieldSpec("pts.basic.Events", entityClass, "availableForSubCategory", 
						availableSubCategoriesView, "name");
		availableForSubCategorySpec.setWidth(15);

		// Row 1 packs four fields into one cell: available, unavailableBecause and the two
		// category pickers.
		addMode.setFieldAt(1, 1, 3,
				new EntityFieldSpec[] 
						{ 
							availableSpec, 
							unavailableBecauseSpec,
							availableForCategorySpec,
							availableForSubCategorySpec
						});

		// Start date is the only required input on the event form. dd/MM/yyyy means a two-digit
		// day and month and a four-digit year, separated by slashes; each date field gets its own
		// SimpleDateFormat instance.
		DateFieldSpec startDateSpec = new DateFieldSpec("pts.basic.Events", entityClass, "startDate");
		startDateSpec.setFormat(new SimpleDateFormat("dd/MM/yyyy"));
		startDateSpec.setWidth(8);
		startDateSpec.setRequired(true);
		startDateSpec.setRefreshOnChange(true);
		
		addMode.setFieldAt(2, 1, startDateSpec);
		
		CollectionViewSpec startHoursView = (CollectionViewSpec)repository.getViewSpec("pts.basic.scheduling.hours");
		// Start hour options come from the hours view, with the null option turned off.
		OptionsFieldSpec startHourSpec = 
				new OptionsFieldSpec("pts.basic.Events", entityClass, "startHour", 
						startHoursView, "name", "name", 
						24, false);
		startHourSpec.setWidth(2);
		startHourSpec.setHasNullOption(false);
		startHourSpec.setRefreshOnChange(true);

		CollectionViewSpec startMinutesView = (CollectionViewSpec)repository.getViewSpec("pts.basic.scheduling.minutes");
		OptionsFieldSpec startMinuteSpec = 
				new OptionsFieldSpec("pts.basic.Events", entityClass, "startMinute", 
						startMinutesView, "name", "name", 
						12, false);
		startMinuteSpec.setWidth(2);
		startMinuteSpec.setHasNullOption(false);
		startMinuteSpec.setRefreshOnChange(true);

		// Row 2 holds the start date in column 1, hour and minute together in column 2, and allDay
		// in column 3; row 3 mirrors this for the end, with column 3 left empty.
		addMode.setFieldAt(2, 2, 
				new EntityFieldSpec[] 
						{ 
							startHourSpec, 
							startMinuteSpec
						});

		BooleanFieldSpec allDaySpec = new BooleanFieldSpec("pts.basic.Events", entityClass, "allDay");
		allDaySpec.setRefreshOnChange(true);
		
		addMode.setFieldAt(2, 3, allDaySpec);

		// Unlike start date, end date is not marked required.
		DateFieldSpec endDateSpec = new DateFieldSpec("pts.basic.Events", entityClass, "endDate");
		endDateSpec.setFormat(new SimpleDateFormat("dd/MM/yyyy"));
		endDateSpec.setWidth(8);
		endDateSpec.setRefreshOnChange(true);
		
		addMode.setFieldAt(3, 1, endDateSpec);
		
		// The hours and minutes views are fetched again under the same names for the end pickers.
		CollectionViewSpec endHoursView = (CollectionViewSpec)repository.getViewSpec("pts.basic.scheduling.hours");
		OptionsFieldSpec endHourSpec = 
				new OptionsFieldSpec("pts.basic.Events", entityClass, "endHour", 
						endHoursView, "name", "name", 
						24, false);
		endHourSpec.setWidth(2);
		endHourSpec.setHasNullOption(false);
		endHourSpec.setRefreshOnChange(true);

		CollectionViewSpec endMinutesView = (CollectionViewSpec)repository.getViewSpec("pts.basic.scheduling.minutes");
		OptionsFieldSpec endMinuteSpec = 
				new OptionsFieldSpec("pts.basic.Events", entityClass, "endMinute", 
						endMinutesView, "name", "name", 
						12, false);
		endMinuteSpec.setWidth(2);
		endMinuteSpec.setHasNullOption(false);
		endMinuteSpec.setRefreshOnChange(true);

		addMode.setFieldAt(3, 2, 
				new EntityFieldSpec[] 
						{ 
							endHourSpec, 
							endMinuteSpec
						});

		// recurrence is placed in row 4 before its refresh flag is set; the flag goes on the same
		// spec object already passed to setFieldAt.
		BooleanFieldSpec recurrenceSpec = new BooleanFieldSpec("pts.basic.Events", entityClass, "recurrence");

		addMode.setFieldAt(4, 1, 
				recurrenceSpec);

		recurrenceSpec.setRefreshOnChange(true);
		
		CollectionViewSpec recurrencePatternsView = (CollectionViewSpec)repository.getViewSpec("pts.basic.scheduling.recurrencePatterns");
		// The pattern picker passes sortedOrder as its first property, where the other pickers
		// mostly pass name.
		OptionsFieldSpec recurrencePatternSpec = 
				new OptionsFieldSpec("pts.basic.Events", entityClass, "recurrencePattern", 
						recurrencePatternsView, "sortedOrder", "name", 
						12, false);
		recurrencePatternSpec.setWidth(5);
		recurrencePatternSpec.setHasNullOption(false);
		recurrencePatternSpec.setRefreshOnChange(true);
		
		addMode.setFieldAt(4, 2,
				recurrencePatternSpec);
		
		// Rows 5 and 6 form the daily rule: a whole-number interval of days, then a day type
		// picker that keeps its default null-option setting.
		NumberFieldSpec dailyEveryDaysSpec = new NumberFieldSpec("pts.basic.Events", entityClass, "dailyEveryDays");
		dailyEveryDaysSpec.setIntegerFormat();
		dailyEveryDaysSpec.setWidth(3);
		dailyEveryDaysSpec.setRefreshOnChange(true);
		
		addMode.setFieldAt(5, 1, 
				dailyEveryDaysSpec);
		
		CollectionViewSpec dayTypesView = (CollectionViewSpec)repository.getViewSpec("pts.basic.scheduling.dayTypes");
		OptionsFieldSpec dailyDayTypeSpec = 
				new OptionsFieldSpec("pts.basic.Events", entityClass, "dailyDayType", 
						dayTypesView, "sortedOrder", "name", 
						12, false);
		dailyDayTypeSpec.setWidth(8);
		dailyDayTypeSpec.setRefreshOnChange(true);
		
		addMode.setFieldAt(6, 1, 
				dailyDayTypeSpec);
		
		// Rows 7 to 9 form the weekly rule: a week interval, then boolean fields for Monday to
		// Friday in row 8 and for Saturday and Sunday in row 9.
		NumberFieldSpec weeklyEveryWeeksSpec = new NumberFieldSpec("pts.basic.Events", entityClass, "weeklyEveryWeeks");
		weeklyEveryWeeksSpec.setIntegerFormat();
		weeklyEveryWeeksSpec.setRefreshOnChange(true);
		weeklyEveryWeeksSpec.setWidth(3);
		
		addMode.setFieldAt(7, 1, 
				weeklyEveryWeeksSpec);
		
		BooleanFieldSpec weeklyMonSpec = new BooleanFieldSpec("pts.basic.Events", entityClass, "weeklyMon");
		weeklyMonSpec.setRefreshOnChange(true);
		
		BooleanFieldSpec weeklyTueSpec = new BooleanFieldSpec("pts.basic.Events", entityClass, "weeklyTue");
		weeklyTueSpec.setRefreshOnChange(true);
		
		BooleanFieldSpec weeklyWedSpec = new BooleanFieldSpec("pts.basic.Events", entityClass, "weeklyWed");
		weeklyWedSpec.setRefreshOnChange(true);
		
		BooleanFieldSpec weeklyThuSpec = new BooleanFieldSpec("pts.basic.Events", entityClass, "weeklyThu");
		weeklyThuSpec.setRefreshOnChange(true);
		
		BooleanFieldSpec weeklyFriSpec = new BooleanFieldSpec("pts.basic.Events", entityClass, "weeklyFri");
		weeklyFriSpec.setRefreshOnChange(true);
		
		addMode.setFieldAt(8, 1, 3,
				new EntityFieldSpec[] 
						{ 
							weeklyMonSpec, 
							weeklyTueSpec,
							weeklyWedSpec,
							weeklyThuSpec,
							weeklyFriSpec
						});
		
		BooleanFieldSpec weeklySatSpec = new BooleanFieldSpec("pts.basic.Events", entityClass, "weeklySat");
		weeklySatSpec.setRefreshOnChange(true);
		
		BooleanFieldSpec weeklySunSpec = new BooleanFieldSpec("pts.basic.Events", entityClass, "weeklySun");
		weeklySunSpec.setRefreshOnChange(true);
		
		addMode.setFieldAt(9, 1, 3,
				new EntityFieldSpec[] 
						{ 
							weeklySatSpec,
							weeklySunSpec
						});
		
		// Row 10 is the first monthly variant: a day number and a month interval, spanning two
		// columns.
		NumberFieldSpec monthlyDateSpec = new NumberFieldSpec("pts.basic.Events", entityClass, "monthlyDate");
		monthlyDateSpec.setIntegerFormat();
		monthlyDateSpec.setWidth(3);
		monthlyDateSpec.setRefreshOnChange(true);
		
		NumberFieldSpec monthlyEveryMonthSpec = new NumberFieldSpec("pts.basic.Events", entityClass, "monthlyEveryMonth");
		monthlyEveryMonthSpec.setIntegerFormat();
		monthlyEveryMonthSpec.setWidth(3);
		monthlyEveryMonthSpec.setRefreshOnChange(true);
		
		addMode.setFieldAt(10, 1, 2,
				new EntityFieldSpec[] 
						{ 
							monthlyDateSpec,
							monthlyEveryMonthSpec
						});
		
		// Row 11 is the second monthly variant: week cardinal, day name and its own interval.
		// Because that interval is monthlyEveryMonth2, each variant keeps a separate value.
		CollectionViewSpec monthlyWeekCardinalsView = (CollectionViewSpec)repository.getViewSpec("pts.basic.scheduling.weekCardinals");
		OptionsFieldSpec monthlyWeekCardinalSpec =
			new OptionsFieldSpec("pts.basic.Events", entityClass, "monthlyWeekCardinal", 
					monthlyWeekCardinalsView, "sortedOrder", "name", 
					12, false);
		monthlyWeekCardinalSpec.setWidth(5);
		monthlyWeekCardinalSpec.setRefreshOnChange(true);
		
		CollectionViewSpec monthlyDayNamesView = (CollectionViewSpec)repository.getViewSpec("pts.basic.scheduling.dayNames");
		OptionsFieldSpec monthlyDaySpec =
			new OptionsFieldSpec("pts.basic.Events", entityClass, "monthlyDay", 
					monthlyDayNamesView, "sortedOrder", "name", 
					12, false);
		monthlyDaySpec.setWidth(10);
		monthlyDaySpec.setRefreshOnChange(true);
		
		NumberFieldSpec monthlyEveryMonth2Spec = new NumberFieldSpec("pts.basic.Events", entityClass, "monthlyEveryMonth2");
		monthlyEveryMonth2Spec.setIntegerFormat();
		monthlyEveryMonth2Spec.setWidth(3);
		monthlyEveryMonth2Spec.setRefreshOnChange(true);
		
		addMode.setFieldAt(11, 1, 2,
				new EntityFieldSpec[] 
						{ 
							monthlyWeekCardinalSpec,
							monthlyDaySpec,
							monthlyEveryMonth2Spec
						});
		
		// Row 12 is the first yearly variant: a month picker and a day number.
		CollectionViewSpec monthNamesView = (CollectionViewSpec)repository.getViewSpec("pts.basic.scheduling.monthNames");
		OptionsFieldSpec yearlyMonthSpec =
			new OptionsFieldSpec("pts.basic.Events", entityClass, "yearlyMonth", 
					monthNamesView, "sortedOrder", "name", 
					12, false);
		yearlyMonthSpec.setWidth(8);
		yearlyMonthSpec.setRefreshOnChange(true);
		
		NumberFieldSpec yearlyDateSpec = new NumberFieldSpec("pts.basic.Events", entityClass, "yearlyDate");
		yearlyDateSpec.setIntegerFormat();
		yearlyDateSpec.setWidth(3);
		yearlyDateSpec.setRefreshOnChange(true);
		
		addMode.setFieldAt(12, 1, 2,
				new EntityFieldSpec[] 
						{ 
							yearlyMonthSpec,
							yearlyDateSpec
						});
		
		// Row 13 is the second yearly variant. Its three pickers drop the null option, unlike the
		// monthly pickers in row 11, and they are not marked to refresh on change.
		CollectionViewSpec yearlyWeekCardinalsView = (CollectionViewSpec)repository.getViewSpec("pts.basic.scheduling.weekCardinals");
		OptionsFieldSpec yearlyWeekCardinalSpec =
			new OptionsFieldSpec("pts.basic.Events", entityClass, "yearlyWeekCardinal", 
					yearlyWeekCardinalsView, "sortedOrder", "name", 
					12, false);
		yearlyWeekCardinalSpec.setHasNullOption(false);
		yearlyWeekCardinalSpec.setWidth(5);
		
		CollectionViewSpec yearlyDayNamesView = (CollectionViewSpec)repository.getViewSpec("pts.basic.scheduling.dayNames");
		OptionsFieldSpec yearlyDaySpec =
			new OptionsFieldSpec("pts.basic.Events", entityClass, "yearlyDay", 
					yearlyDayNamesView, "sortedOrder", "name", 
					12, false);
		yearlyDaySpec.setHasNullOption(false);
		yearlyDaySpec.setWidth(10);
		
		CollectionViewSpec yearlyMonthNamesView = (CollectionViewSpec)repository.getViewSpec("pts.basic.scheduling.monthNames");
		OptionsFieldSpec yearlyMonth2Spec =
			new OptionsFieldSpec("pts.basic.Events", entityClass, "yearlyMonth2", 
					yearlyMonthNamesView, "sortedOrder", "name", 
					12, false);
		yearlyMonth2Spec.setHasNullOption(false);
		yearlyMonth2Spec.setWidth(8);
		
		addMode.setFieldAt(13, 1, 2,
				new EntityFieldSpec[] 
						{ 
							yearlyWeekCardinalSpec,
							yearlyDaySpec,
							yearlyMonth2Spec
						});
		
		// Row 14 bounds the recurrence with start and end dates; neither is required and neither
		// refreshes on change.
		DateFieldSpec recurrenceStartDateSpec = new DateFieldSpec("pts.basic.Events", entityClass, "recurrenceStartDate");
		recurrenceStartDateSpec.setFormat(new SimpleDateFormat("dd/MM/yyyy"));
		recurrenceStartDateSpec.setWidth(8);
		
		addMode.setFieldAt(14, 1, recurrenceStartDateSpec);
		
		DateFieldSpec recurrenceEndDateSpec = new DateFieldSpec("pts.basic.Events", entityClass, "recurrenceEndDate");
		recurrenceEndDateSpec.setFormat(new SimpleDateFormat("dd/MM/yyyy"));
		recurrenceEndDateSpec.setWidth(8);
		
		addMode.setFieldAt(14, 2, recurrenceEndDateSpec);
		
		// A second description spec, editable and 50 wide, spans all three columns of row 15.
		StringFieldSpec editDescriptionSpec = new StringFieldSpec("pts.basic.Events", entityClass, "description");
		editDescriptionSpec.setWidth(50);
		editDescriptionSpec.setEditable(true);

		addMode.setFieldAt(15, 1, 3, editDescriptionSpec);
		
		// explodedEvents is a multi-line, 8-high, non-editable field spanning row 16, and it is
		// marked refreshOnChange like the inputs above it.
		StringFieldSpec explodedEventsSpec = new StringFieldSpec("pts.basic.Events", entityClass, "explodedEvents");
		explodedEventsSpec.setMultiLine(true);
		explodedEventsSpec.setWidth(50);
		explodedEventsSpec.setHeight(8);
		explodedEventsSpec.setEditable(false);
		explodedEventsSpec.setRefreshOnChange(true);

		addMode.setFieldAt(16, 1, 3, explodedEventsSpec);
		
		// Edit is copied from add only after all 16 rows are placed, so both modes carry the full
		// layout.
		entityView.addModeSpec(addMode);
		entityView.addModeSpec(addMode.copy("entityview.EditEntity"));

		// As in the addresses view, Confirm is derived from browse through selectMode.
		eventsDetail.addModeSpec(selectMode.copy("collectionview.Confirm"));
		
		eventsDetail.setEntitySpec(entityView);
		// Registered last, after the entity spec is attached to the detail list.
		repository.defineViewSpec(eventsDetail);
	}
}
