/*
 * Rebuilds the stored full-text keyword columns for patient diagnoses and diagnosis texts. It
 * reads the raw text over a JDBC connection and writes back keyword strings made by each
 * collection's TextSearchSpec. Each table is read fully into a list of small holder objects before
 * any update runs, and the patients table is finished before the diagnosis texts start. Any
 * exception goes to the context, and the connection is closed in every case.
 */
package com.elvovia.medical.apps.pacs.server;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.TextSearchSpec;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public class TextSearchReindexer {
	protected void reindexTextSearch(NoahContext context) throws NoahException {
		Connection connection = null;
		try {
			EntityBase ptsBase = EntitiesSetup.getPtsBase(context);
			// Unless the provider UID is exactly 2, the method returns at once and touches no
			// rows.
			if(ptsBase.getProviderUID() != 2)
				return;
			{
				EntityCollection patientsCollection = ptsBase.getEntityCollection(context, "pts.patients.Patients");
				TextSearchSpec spec1 = patientsCollection.getTextSearchSpec(context, "finalDiagnosis");
				TextSearchSpec spec2 = patientsCollection.getTextSearchSpec(context, "possibleDiagnosis");
				TextSearchSpec diagnosesCollectionTextSearchSpec = ptsBase.getEntityCollection(context, "pts.patients.DiagnosisTexts").getTextSearchSpec(context, "text");
				connection = ((JdbcEntityBase)ptsBase).getConnection(context);
				Statement statement = connection.createStatement();
				{
					context.logInfo("Reindexing Patients for full-text-search", null);
					// Rows are buffered here so the result set can be closed before the updates
					// run on the same connection; 1000 is only the starting capacity.
					ArrayList<PatientEntry> entries = new ArrayList<PatientEntry>(1000);
					// A row qualifies when at least one diagnosis is non-null, so the other column
					// may still be null when it reaches toKeywordString.
					ResultSet resultSet = statement.executeQuery("select jfxuid, finalDiagnosis, possibleDiagnosis from elvovia.evo_patients where (not (finalDiagnosis is null)) or (not(possibleDiagnosis is null))");
					while(resultSet.next()) {
						entries.add(new PatientEntry(resultSet.getLong(1),resultSet.getString(2),resultSet.getString(3)));
					}
					resultSet.close();
					PreparedStatement updateStatement = connection.prepareStatement("update elvovia.evo_patients set finalDiagnosisIDX = ?, possibleDiagnosisIDX = ? where jfxuid = ?");
					// i counts rows from 1, so progress is logged before the 500th, 1000th and
					// later rows, e.g. "500 / 1234".
					int i=1;
					for(PatientEntry entry : entries) {
						if(i % 500 == 0) {
							context.logInfo(i+" / "+entries.size(), null);
						}
						updateStatement.setString(1, spec1.toKeywordString(entry.finalDiagnosis));
						updateStatement.setString(2, spec2.toKeywordString(entry.possibleDiagnosis));
						updateStatement.setLong(3, entry.jfxuid);
						// Each row is updated with its own execute call rather than in a batch.
						updateStatement.execute();
						++i;
					}
					entries.clear();
					updateStatement.close();
				}
				{
					context.logInfo("Reindexing DiagnosisTexts for full-text-search", null);
					ArrayList<DiagnosisEntry> entries = new ArrayList<DiagnosisEntry>(1000);
					// Only rows with non-null text are read; the column name is bracket-quoted in
					// the SQL.
					ResultSet resultSet = statement.executeQuery("select jfxuid, [text] from elvovia.evo_diagtexts where (not ([text] is null))");
					while(resultSet.next()) {
						entries.add(new DiagnosisEntry(resultSet.getLong(1),resultSet.getString(2)));
					}
					resultSet.close();
					PreparedStatement updateStatement = connection.prepareStatement("update elvovia.evo_diagtexts set textIDX = ? where jfxuid = ?");
					int i=1;
					for(DiagnosisEntry entry : entries) {
						if(i % 500 == 0) {
							context.logInfo(i+" / "+entries.size(), null);
						}
						updateStatement.setString(1, diagnosesCollectionTextSearchSpec.toKeywordString(entry.text));
						updateStatement.setLong(2, entry.jfxuid);
						updateStatement.execute();
						++i;
					}
					entries.clear();
					updateStatement.close();
				}
				statement.close();
			}
		} catch(Exception e) {
			context.handleException(e);
		} finally {
			// Errors from closing are ignored, so they never replace the result already reached or
			// an exception already handed to the context.
			if(connection != null) try {
				connection.close();
			} catch(Exception ignored) {}
		}
	}

	/**
	 * Holds one patient row's key and both raw diagnosis strings between the read and the update.
	 */
	static class PatientEntry {
		long jfxuid;
		String finalDiagnosis;
		String possibleDiagnosis;

		public PatientEntry(long jfxuid, String finalDiagnosis, String possibleDiagnosis) {
			this.jfxuid = jfxuid;
			this.finalDiagnosis = finalDiagnosis;
			this.possibleDiagnosis = possibleDiagnosis;
		}
	}
	
	/**
	 * Holds one diagnosis-text row's key and raw text between the read and the update.
	 */
	static class DiagnosisEntry {
		long jfxuid;
		String text;

		public DiagnosisEntry(long jfxuid, String text) {
			this.jfxuid = jfxuid;
			this.text = text;
		}
	}
}
