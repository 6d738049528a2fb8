/*
 * Represents comparison conditions such as ">=5" or "[1;10]" and converts them to and from text. A
 * Condition pairs an Operator with operand values whose count must equal the operator's arity.
 * parseValue reads the operator prefix and parses the rest with the base type, then lets the
 * subclass build the condition through createCondition. serializeValue reverses this and formats
 * each operand with the same base type. DoubleRelationalType supplies the double base type and
 * builds RelationalCondition, which stores its operands as Doubles.
 */
package lib.drarivan.datastructure.datatype;

import java.util.Comparator;

import lib.drarivan.datastructure.datatype.RelationalType.Condition.Operator;

/**
 * Base class for comparison data types. 
 */
public abstract class RelationalType extends DataType {

	public static interface Condition {
		
		public static enum Operator {
		
			/**
			 * The number is the arity, the count of operands the operator takes. Only Between
			 * takes two, a lower and an upper bound.
			 */
			Equal("==", 1),
			Unequal("!=", 1),
			Greater(">", 1),
			Less("<", 1),
			GreaterEqual(">=", 1),
			LessEqual("<=", 1),
			Between("[...]", 2);
			
			private final String symbol;
			private int arity;
			public int getArity(){
				return arity;
			}
			Operator(String symb, int arity){
				this.symbol = symb;
				this.arity = arity;
			}
			public String toString(){
				return symbol;
			}
		}
		
		public Object[] getValues();
		
		public void setOperands(Operator operator, Object... operands);
			
		public Operator getOperator();
		
		public boolean isAllNull();
		
	}
	
	/**
	 * Generic implementation for relational conditions. Comprises an operator
	 * and a set of double values.
	 */
	public static class RelationalCondition implements Condition {

		private Operator operator;
		private Double[] values;
		
		/**
		 * Converts the values to Doubles.
		 */
		public static Double[] toDoubles(Object... values){
			if(values == null)
				return null;
			int n = values.length;
			Double[] dbl = new Double[n];
			for(int i=0; i<n; i++)
				dbl[i] = values[i]==null ? null : ((Number) values[i]).doubleValue();
			return dbl;
		}
		
		public RelationalCondition(Operator operator, Object... operands){
			setOperands(operator, operands);
		}
		
		@Override
		public void setOperands(Operator operator, Object... operands){
			// A null operand array becomes an all-null array of the right size, so Between with
			// null stores {null, null}. Calling with no varargs passes an empty array instead,
			// which fails the arity check below for every operator.
			if(operands == null)
				operands = new Double[operator.getArity()];
			// For example, Greater with operands (1, 2) throws, because Greater takes one operand.
			if(operator.getArity() != operands.length)
				throw new IllegalArgumentException("Operator '"+operator+ "' requires " + operator.getArity() + " operands.");
			this.values = toDoubles(operands);
			this.operator = operator;
		}
		@Override
		public Operator getOperator() {
			return operator;
		}
		@Override
		public boolean isAllNull(){
			// Having no stored values counts as all null.
			if(values == null || values.length == 0)
				return true;
			for(int i=0; i<values.length; i++)
				if(values[i] != null)
					return false;
			return true;
		}
		@Override
		public Double[] getValues() {
			return values;
		}
		@Override
		public String toString() {
			// Renders through a new DoubleRelationalType, so each operand is formatted by the
			// double base type. For example, Less with 3 gives "<" followed by that type's text
			// for 3.0.
			return new DoubleRelationalType().serializeValue(this);
		}
	}
	
	private DataType baseType;
	
	/**
	 * Returns a relational condition instance of this type.
	 */
	public abstract Condition createCondition(Operator operator, Object... operands);
	
	/**
	 * Instantiates this type with the specified base type for arguments.
	 */
	public RelationalType(DataType baseType){
		this.baseType = baseType;
	}
	
	@Override
	public Object parseValue(String valueSerialization){
		if(valueSerialization == null || valueSerialization.trim().isEmpty())
			return null;
		int n=valueSerialization.length();
		// The two-character prefixes are tested before ">" and "<". Otherwise ">=5" would be read
		// as Greater with the operand "=5".
		if(n >= 2 && valueSerialization.startsWith("==")){
			return createCondition(Operator.Equal, baseType.parseValue(valueSerialization.substring(2)));
		}if(n >= 2 && valueSerialization.startsWith("!=")){
			return createCondition(Operator.Unequal, baseType.parseValue(valueSerialization.substring(2)));
		}if(n >= 2 && valueSerialization.startsWith(">=")){
			return createCondition(Operator.GreaterEqual, baseType.parseValue(valueSerialization.substring(2)));
		}if(n >= 2 && valueSerialization.startsWith("<=")){
			return createCondition(Operator.LessEqual, baseType.parseValue(valueSerialization.substring(2)));
		}if(n >= 1 && valueSerialization.startsWith(">")){
			return createCondition(Operator.Greater, baseType.parseValue(valueSerialization.substring(1)));
		}if(n >= 1 && valueSerialization.startsWith("<")){
			return createCondition(Operator.Less, baseType.parseValue(valueSerialization.substring(1)));
		}if(n >= 3 && valueSerialization.startsWith("[") && valueSerialization.endsWith("]")){
			String[] parts = valueSerialization.split(";");
			if(parts.length == 2)
			return createCondition(Operator.Between, baseType.parseValue(parts[0].replaceAll("\\[", "")), baseType.parseValue(parts[1].replaceAll("\\]", "")));
		}
		// Also reached when the text has no known prefix, for example a bare "5".
		throw new IllegalArgumentException("Unable to parse relational condition: '"+valueSerialization+"'");
	}
	
	@Override
	public Comparator comparator() {
		throw new UnsupportedOperationException("Incomparable type: "+this);
	}
	@Override
	public boolean isComparable() {
		return false;
	}
	public DataType getBaseType(){
		return baseType;
	}
	@Override
	public String serializeValue(Object value) {
		if(value==null)
			return "";
		if(!(value instanceof Condition))
			throw new IllegalArgumentException("The object "+value+" is not a relational condition.");
		Condition rc = (Condition) value;
		Operator operator = rc.getOperator();
		Object[] args = rc.getValues();
		int n= operator.getArity();
		String[] values = new String[n];
		for(int i=0; i<n; i++)
			values[i] = args == null ? "" : baseType.serializeValue(args[i]);
		if(n == 0)
			return "";
		StringBuilder sb;String suffix;
		if(operator == Operator.Equal){
			sb = new StringBuilder("==");
			suffix = values[0];
		}else if(operator == Operator.Unequal){
			sb = new StringBuilder("!=");
			suffix = values[0];
		}else if(operator == Operator.Greater){
			sb = new StringBuilder(">");
			suffix = values[0];
		}else if(operator == Operator.Less){
			sb = new StringBuilder("<");
			suffix = values[0];
		}else if(operator == Operator.GreaterEqual){
			sb = new StringBuilder(">=");
			suffix = values[0];
		}else if(operator == Operator.LessEqual){
			sb = new StringBuilder("<=");
			suffix = values[0];
		}else if(operator == Operator.Between){
			// Produces "[low;high]", the same form that parseValue accepts, so the round trip
			// holds.
			sb = new StringBuilder("[");
			sb.append(values[0]).append(";").append(values[1]);
			suffix = "]";
		}else throw new IllegalArgumentException("Unsupported operator: '"+operator+"'");
		return sb.append(suffix).toString();
	}
	
	/**
	 * Data type for relational conditions that compare immutable number objects. 
	 */
	public static class DoubleRelationalType extends RelationalType {

		/**
		 * Instantiates a new comparison type that compares Double objects
		 * or primitive double types (the type of Condition#getValues()).
		 */
		public DoubleRelationalType() {
			// Operands are parsed and serialized by the shared double type from DataTypes.
			super(DataTypes.doubleType);
		}
		
		@Override
		public java.lang.Class getJavaClass() {
			return RelationalCondition.class;
		}
		@Override
		public String description() {
			return "Double Comparsion";
		}
		@Override
		public String typeName() {
			return "DOUBLE-RC";
		}
		@Override
		public Condition createCondition(Operator operator, Object... operands) {
			// parseValue calls this method. The RelationalCondition constructor checks the operand
			// count and converts the operands to Doubles.
			return new RelationalCondition(operator, operands);
		}
		
	}

}
