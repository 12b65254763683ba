/*
 * Maps one bird to a row of the pigeons table created by MIGRATION_1_2, with its ring, birth year,
 * type, colour, parents, loft, gender, status, notes and the state and version values. Room builds
 * rows through the empty constructor and sets each var, while the ignored full constructor lets
 * app code fill every field at once.
 */
package com.torsatra.pigeons

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "pigeons")
class Pigeon {

    @PrimaryKey
    @ColumnInfo(name = "ID")
    var id: Int = 0

    /**
     * The String? fields (ringId, image, father, mother) map to the only nullable TEXT columns in
     * that table. Changing a field's nullability without a migration makes Room's schema check
     * fail.
     */
    @ColumnInfo(name = "RING_ID")
    var ringId: String? = null

    @ColumnInfo(name = "BIRTH_YEAR")
    var birthYear: Int = 0

    @ColumnInfo(name = "IMAGE")
    var image: String? = null

    @ColumnInfo(name = "PIGEON_TYPE")
    var pigeonType: String = ""

    @ColumnInfo(name = "PIGEON_COLOR")
    var pigeonColor: String =""

    @ColumnInfo(name = "FATHER")
    var father: String? = null

    @ColumnInfo(name = "MOTHER")
    var mother: String? = null

    @ColumnInfo(name = "LOFT_NAME")
    var loftName: String = ""

    @ColumnInfo(name = "GENDER")
    var gender: Int = 0

    @ColumnInfo(name = "STATUS")
    var status: Int = 0

    @ColumnInfo(name = "NOTES")
    var notes: String = ""
    @ColumnInfo(name = "STATE")
    var state : Int = 0
    @ColumnInfo(name = "VERSION")
    var version : Int = 0


    @Ignore
    constructor(
        id: Int,
        ringId: String?,
        birthYear: Int,
        image: String?,
        pigeonType: String,
        pigeonColor: String,
        father: String?,
        mother: String?,
        loftName: String,
        gender: Int,
        status: Int,notes:String,state:Int,version:Int) {
        this.id = id
        this.ringId = ringId
        this.birthYear = birthYear
        this.image = image
        this.pigeonType = pigeonType
        this.pigeonColor = pigeonColor
        this.father = father
        this.mother = mother
        this.loftName = loftName
        this.gender = gender
        this.status = status
        this.notes=notes
        this.state=state
        this.version=version
    }
    constructor()


}
